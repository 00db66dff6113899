/*
 * For each of two reads, prints the bytes read and what the shared SimpleCache holds, so the
 * second read can be seen not to grow it. It then prints the preview's window position and size at
 * TOP_RIGHT, and its state once hidden.
 */
package cloud.ixmerio.sdk.exoplayer

import android.net.Uri
import android.view.View
import android.view.WindowManager
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.qualetra.app.activity.DetailWebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The SDK's example, run under Robolectric, the Android host here. Left out of the test run; start
 * it with `mvn test -Dtest=SdkExample -Dmedia=<file>`. It reads the media file twice through the
 * cache, then shows a preview over the app's detail screen and hides it.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        // requireNotNull stops the run with the usage message when -Dmedia is not given.
        val media = File(requireNotNull(System.getProperty("media")) { "give a media file: -Dmedia=<file>" })
        val activity = Robolectric.buildActivity(DetailWebViewActivity::class.java).setup().get()
        // This is 100 MiB; the first getInstance call in the process fixes the cache's bound, so
        // any size passed later has no effect.
        val maxCacheSize = 100L * 1024 * 1024

        val factory = CacheDataSourceFactory(activity, DefaultDataSource.Factory(activity), maxCacheSize, 5L * 1024 * 1024)
        // The same URI serves both reads and the preview's one-item list.
        val uri = Uri.fromFile(media.absoluteFile)
        for (read in 1..2) {
            val source = factory.createDataSource()
            source.open(DataSpec(uri))
            val bytes = try { DataSourceUtil.readToEnd(source) } finally { source.close() }
            // Fetched after each read, so the printout shows the cache as that read left it.
            val cache = SimpleCacheSingleton.getInstance(activity, maxCacheSize).simpleCache
            println("read $read: ${bytes.size} bytes; cache holds ${cache.cacheSpace} bytes of ${cache.keys}")
        }

        val preview = View(activity)
        // Margins are 16 on every side at TOP_RIGHT; isAutoClosed and listener keep their
        // defaults.
        IxmeRioBasePreview.innerShowPopup(
            activity, 160, 90, listOf(uri.toString()), 16, 16, 16, 16,
            position = IxmeRioPreviewPositionConfig.TOP_RIGHT,
            innerView = preview,
            innerInitialize = {},
            innerOnResumeAction = {},
            innerOnPauseAction = {},
            innerClickAction = {},
            innerDismissAction = { println("preview dismissed") }
        )
        // The popup's window layout params carry its screen position and its size.
        val at = preview.rootView.layoutParams as WindowManager.LayoutParams
        println("preview showing: ${IxmeRioBasePreview.isShowing()} at x=${at.x}, y=${at.y}, ${at.width} x ${at.height}")
        // Hiding runs innerDismissAction, so preview dismissed prints before the second status
        // line.
        IxmeRioBasePreview.innerHidePopup()
        println("preview showing: ${IxmeRioBasePreview.isShowing()}")
    }
}
