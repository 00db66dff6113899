package com.qualetra.app

import android.content.Intent
import com.qualetra.app.activity.BaseWebviewActivity
import com.qualetra.app.activity.DetailWebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app's detail screen under Robolectric, the Android host here, with an Intent carrying
 * the URL given as -Durl, and prints what the screen did. Left out of the test run; start it with
 * `mvn test -Dtest=StartDetail -Durl=<url>`.
 */
@RunWith(RobolectricTestRunner::class)
class StartDetail {
    @Test
    fun start() {
        val url = requireNotNull(System.getProperty("url")) { "give the page to open: -Durl=<url>" }
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailWebViewActivity::class.java)
            .putExtra(BaseWebviewActivity.EXTRA_URL, url)
        val activity = Robolectric.buildActivity(DetailWebViewActivity::class.java, intent).setup().get()

        println("layout: " + activity.resources.getResourceEntryName(activity.getLayoutResId()))
        println("loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        println("user agent: " + activity.webView.settings.userAgentString)
    }
}
