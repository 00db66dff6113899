/*
 * Drives IxmeRioBasePreview's popup over a Robolectric DetailWebViewActivity. It checks where the
 * popup sits, how it answers drags, swipes, taps, the keyboard and the host's lifecycle, and which
 * callbacks run. Each callback appends a word to events, and innerInitialize hands over the popup
 * itself, so tests can check both call order and identity. Positions are read from the popup
 * window's layout params. The @After hide leaves no preview showing for the next test.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import com.qualetra.app.activity.DetailWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import screen.ScreenUtil
import java.time.Duration

/**
 * The preview over the app's detail screen, 100 wide and 80 high on a 320 x 470 screen, with
 * margins top 10, bottom 20, left 30 and right 40.
 */
@RunWith(RobolectricTestRunner::class)
class IxmeRioBasePreviewTest {

    private val controller: ActivityController<DetailWebViewActivity> =
        Robolectric.buildActivity(DetailWebViewActivity::class.java).setup()
    private val activity = controller.get()
    private val innerView = View(activity)
    private val events = mutableListOf<String>()
    private var popup: PopupWindow? = null

    /**
     * The call passes height 80 and width 100, then the margins top, bottom, left and right, which
     * match the sizes in the class comment.
     */
    private fun show(
        urls: List<String>,
        position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
        isAutoClosed: Boolean = true,
        activity: DetailWebViewActivity = this.activity
    ) = IxmeRioBasePreview.innerShowPopup(
        activity, 80, 100, urls, 10, 20, 30, 40,
        isAutoClosed = isAutoClosed,
        position = position,
        listener = { events += "listener" },
        innerView = innerView,
        innerInitialize = { popup = it },
        innerOnResumeAction = { events += "resume" },
        innerOnPauseAction = { events += "pause" },
        innerClickAction = { events += "click" },
        innerDismissAction = { events += "dismiss" }
    )

    /**
     * The inner view's root is the popup's window view, so its WindowManager params hold the
     * popup's screen x and y.
     */
    private fun where(): List<Int> =
        (innerView.rootView.layoutParams as WindowManager.LayoutParams).let { listOf(it.x, it.y) }

    /** A touch at the given screen point, 20 right of and below the preview's own corner. */
    private fun touch(action: Int, rawX: Float, rawY: Float) {
        // obtain sets the local and raw coordinates to the given point, and offsetLocation then
        // moves only the local ones to (20, 20); the preview therefore always sees a touch at its
        // own (20, 20), while the raw screen point changes from call to call.
        val event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0)
        event.offsetLocation(20 - rawX, 20 - rawY)
        innerView.dispatchTouchEvent(event)
    }

    /**
     * Advances the paused main looper's clock, so animations and delayed closes that fall due
     * within that time run.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun hide() = IxmeRioBasePreview.innerHidePopup()

    @Test
    fun showsAtEachCornerOnceAndHides() {
        val statusBar = ScreenUtil.getStatusBarHeight(activity)
        // The right corners are at x = 320 - 100 - 40 = 180 and the bottom ones at y = 470 - 80 -
        // 20 = 370; the top corners add the status bar to the 10 margin.
        val corners = mapOf(
            IxmeRioPreviewPositionConfig.TOP_LEFT to listOf(30, statusBar + 10),
            IxmeRioPreviewPositionConfig.TOP_RIGHT to listOf(180, statusBar + 10),
            IxmeRioPreviewPositionConfig.BOTTOM_LEFT to listOf(30, 370),
            IxmeRioPreviewPositionConfig.BOTTOM_RIGHT to listOf(180, 370)
        )
        for ((position, expected) in corners) {
            show(listOf(position.name), position)
            assertTrue(IxmeRioBasePreview.isShowing())
            assertEquals(position.name, expected, where())
            assertEquals(listOf(100, 80), popup!!.run { listOf(width, height) })
        }
        // Each new list replaced the popup before it.
        assertEquals(3, events.count { it == "dismiss" })

        // Showing the list already on screen again, even with another corner, keeps the same popup
        // where it was.
        val shown = popup
        show(listOf("BOTTOM_RIGHT"), IxmeRioPreviewPositionConfig.TOP_LEFT)
        assertSame(shown, popup)
        assertEquals(listOf(180, 370), where())

        IxmeRioBasePreview.innerHidePopup()
        assertFalse(IxmeRioBasePreview.isShowing())
        assertEquals(4, events.count { it == "dismiss" })

        // A view still in a layout cannot be shown; once it is free, the same list shows.
        val layout = FrameLayout(activity).apply { addView(innerView) }
        show(listOf("retry"))
        layout.removeView(innerView)
        show(listOf("retry"))
        assertEquals(listOf(180, 370), where())
    }

    @Test
    fun dragMovesThePopupAndReleaseSlidesItToTheNearerSide() {
        show(listOf("drag"))
        // Pressing at the corner plus (20, 20) and then moving by (-80, -140) in all carries the
        // popup from (180, 370) to (100, 230).
        touch(MotionEvent.ACTION_DOWN, 200f, 390f)
        touch(MotionEvent.ACTION_MOVE, 150f, 300f)
        touch(MotionEvent.ACTION_MOVE, 120f, 250f)
        assertEquals(listOf(100, 230), where())

        // On release the popup's centre is at 100 + 50 = 150, left of the screen's middle at 160,
        // so it slides to the left margin x 30 and keeps its y.
        touch(MotionEvent.ACTION_UP, 120f, 250f)
        idle(100)
        assertEquals(listOf(30, 230), where())
        assertTrue(IxmeRioBasePreview.isShowing())
    }

    @Test
    fun swipeOutFadesVibratesOnceAndCloses() {
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        show(listOf("swipe"))
        touch(MotionEvent.ACTION_DOWN, 200f, 390f)
        // After the second move the popup is at x 180 + 100 = 280, so its right edge at 380 is
        // past the 320-wide screen; the test expects it to be half faded and vibrating.
        touch(MotionEvent.ACTION_MOVE, 150f, 300f)
        touch(MotionEvent.ACTION_MOVE, 300f, 300f)
        assertEquals(0.5f, innerView.alpha)
        assertTrue(vibrator.isVibrating)

        // Once that vibration has run out, a further move past the edge does not start another.
        idle(100)
        touch(MotionEvent.ACTION_MOVE, 310f, 300f)
        assertFalse(vibrator.isVibrating)

        // Releasing while faded out closes the preview, instead of letting it snap back.
        touch(MotionEvent.ACTION_UP, 310f, 300f)
        assertFalse(IxmeRioBasePreview.isShowing())
    }

    @Test
    fun tapRunsTheActionsThenClosesOrSnaps() {
        show(listOf("tap"))
        // A down and an up at the same point count as a tap; resume, click and listener run in
        // that order, and the auto close then hides the preview within a second.
        touch(MotionEvent.ACTION_DOWN, 200f, 390f)
        touch(MotionEvent.ACTION_UP, 200f, 390f)
        assertEquals(listOf("resume", "click", "listener"), events)
        assertTrue(IxmeRioBasePreview.isShowing())
        idle(1_000)
        assertFalse(IxmeRioBasePreview.isShowing())

        // A new list at BOTTOM_LEFT (x 30) with auto close off stays up after the same tap and
        // wait, still at its corner.
        show(listOf("tap", "again"), IxmeRioPreviewPositionConfig.BOTTOM_LEFT, isAutoClosed = false)
        touch(MotionEvent.ACTION_DOWN, 50f, 390f)
        touch(MotionEvent.ACTION_UP, 50f, 390f)
        idle(1_000)
        assertTrue(IxmeRioBasePreview.isShowing())
        assertEquals(listOf(30, 370), where())
    }

    @Test
    fun keyboardLiftsThePopupAndItGoesBack() {
        show(listOf("keyboard"))
        // Sends the decor view a keyboard inset of the given height, marked visible only when the
        // height is above 0.
        fun keyboard(height: Int) = ViewCompat.dispatchApplyWindowInsets(
            activity.window.decorView,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsetsCompat.Type.ime(), height > 0)
                .build()
        )
        // The bottom corner rises by the keyboard's height: 470 - 200 - 80 - 20 = 170.
        keyboard(200)
        assertEquals(listOf(180, 470 - 200 - 80 - 20), where())
        // The insets reach the screen's own listener too.
        assertEquals(200, activity.webView.paddingBottom)

        keyboard(0)
        assertEquals(listOf(180, 370), where())

        // A preview at the top stays there.
        val top = listOf(30, ScreenUtil.getStatusBarHeight(activity) + 10)
        show(listOf("keyboard", "top"), IxmeRioPreviewPositionConfig.TOP_LEFT)
        keyboard(200)
        assertEquals(top, where())
        keyboard(0)
        assertEquals(top, where())
    }

    @Test
    fun activityLifecycleRunsTheActionsAndDestroyHides() {
        // events is cleared so that only the callbacks the host's pause and resume trigger are
        // left to check.
        show(listOf("lifecycle"))
        events.clear()
        controller.pause()
        controller.resume()
        assertEquals(listOf("pause", "resume"), events)

        // Shown again from another screen, the first screen's events no longer reach it.
        val other = Robolectric.buildActivity(DetailWebViewActivity::class.java).setup()
        show(listOf("other"), activity = other.get())
        events.clear()
        // Destroying the first screen leaves the preview showing and runs no callbacks, since it
        // was last shown over other.
        activity.finish()
        controller.pause().stop().destroy()
        assertTrue(IxmeRioBasePreview.isShowing())
        assertEquals(listOf<String>(), events)

        // Leaving that screen hides the preview and runs the dismiss action.
        other.get().finish()
        other.pause().stop().destroy()
        assertFalse(IxmeRioBasePreview.isShowing())
        // pause comes from the host pausing and dismiss from the hide that its destroy brings.
        assertEquals(listOf("pause", "dismiss"), events)
    }
}
