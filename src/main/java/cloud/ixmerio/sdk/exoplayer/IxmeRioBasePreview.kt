/*
 * Shows one floating, draggable preview popup over an activity and keeps all of its state in
 * companion-object fields, so only one preview is tracked at a time. innerShowPopup replaces any
 * earlier popup and records the URL list. It then registers a lifecycle observer and a
 * KeyboardUtil, works out a corner position, shows the window and installs a touch listener.
 * innerHidePopup stops the keyboard tracker and the slide animation and dismisses the window.
 * positionX, positionY, fixedWidth and fixedHeight are shared by the keyboard callbacks, the drag
 * handling and the snap animation, and each update call reads them at that moment. Showing and
 * dismissing are both launched on the activity's lifecycleScope, so an activity that is not a
 * LifecycleOwner never has its popup shown or dismissed.
 */
package cloud.ixmerio.sdk.exoplayer

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow

import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig

import screen.ScreenUtil

import keyboard.KeyboardUtil

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
class IxmeRioBasePreview {
    companion object {

        /**
         * Size passed to every update call; innerShowPopup sets it from width and height, so a
         * value from the setters lasts only until the next show.
         */
        private var fixedWidth:Int = 0
        private var fixedHeight:Int = 0
        /**
         * The popup from the latest innerShowPopup; it is not set back to null on dismiss, so
         * isShowing asks the window itself.
         */
        private var popupWindow: PopupWindow? = null
        /**
         * Kept together with the Lifecycle it was added to, so the next innerShowPopup can remove
         * it from that same activity even when called with another one.
         */
        private var lifecycleObserver: LifecycleObserver? = null
        private var observedLifecycle: Lifecycle? = null
        /**
         * Top-left corner of the popup in screen pixels, as last placed by a show, drag, snap or
         * slide; keyboard shifts move the window without changing it, so this is where the popup
         * returns to.
         */
        private var positionX:Int = 0
        private var positionY:Int = 0
        /**
         * Running side-slide animation; innerHidePopup and any new touch-down cancel it.
         */
        private var slideToSideJob: Job? = null
        private var keyboardUtil: KeyboardUtil? = null
        /**
         * Copy of the URLs being previewed; it also marks that a popup is up, since dismiss and a
         * failed show both clear it.
         */
        private val currentVideoUrls: MutableList<String> = ArrayList()

        @JvmStatic
        fun getFixedWidth() : Int {
            return fixedWidth
        }

        @JvmStatic
        fun setFixedWidth(width: Int) {
            fixedWidth = width
        }

        @JvmStatic
        fun getFixedHeight() : Int {
            return fixedHeight
        }

        @JvmStatic
        fun  setFixedHeight(height: Int) {
            fixedHeight = height
        }

        @JvmStatic
        fun getPositionX() : Int {
            return positionX
        }

        @JvmStatic
        fun setPositionX(x: Int) {
            positionX = x
        }

        @JvmStatic
        fun getPositionY() : Int {
            return positionY
        }

        @JvmStatic
        fun setPositionY(y: Int) {
            positionY = y
        }


        @JvmStatic
        fun isShowing() : Boolean{
            // False both before any popup was made and after the window has been dismissed.
            return popupWindow?.isShowing ?: false
        }

        @JvmStatic
        fun innerHidePopup() {
            // The keyboard tracker is stopped first, so its callbacks no longer move a window that
            // is going away.
            keyboardUtil?.stop()
            keyboardUtil = null
            // Cancelling the slide job stops its 5ms update loop; the job reference itself is left
            // as is.
            slideToSideJob?.cancel()
            // dismiss also clears currentVideoUrls, so a later innerShowPopup with the same list
            // is not ignored.
            popupWindow?.dismiss()
        }

        private fun vibrate(context: Context) {
            // A single 15ms pulse; with repeat index -1 the waveform plays once.
            val pattern = longArrayOf( 15)
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude on the 1 to 255 scale used by VibrationEffect, so about a fifth of
                // full strength.
                val amplitude = 50
                val effect = VibrationEffect.createWaveform(pattern, intArrayOf(amplitude), -1)
                vibrator?.vibrate(effect)
            } else {
                // The legacy pattern starts with an off time, so the pulse follows a zero delay.
                vibrator?.vibrate(longArrayOf(0) + pattern, -1)
            }
        }

        /**
         * Builds and shows a new preview popup, replacing any earlier one. Height and width are
         * the window size in pixels and also become fixedHeight and fixedWidth. The margins keep
         * the popup away from the screen edges at its start corner and whenever it is snapped or
         * slid back. isAutoClosed, canVibrated and disableSwipeOut shape what a tap and a drag do
         * in the touch listener below, and the inner callbacks let the caller react to lifecycle,
         * click and dismiss events.
         */
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            @IntRange(1) height: Int,
            @IntRange(1) width: Int,
            videoUrls: List<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            isAutoClosed: Boolean = true,
            canVibrated: Boolean = true,
            disableSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            listener: View.OnClickListener? = null,
            innerView: View,
            innerInitialize: (PopupWindow?) -> Unit,
            innerOnResumeAction: () -> Unit,
            innerOnPauseAction: () -> Unit,
            innerClickAction: () -> Unit,
            innerDismissAction: () -> Unit

        ) {
            // List equality compares elements in order, so the same URLs in a new list object are
            // ignored while they are recorded. An empty videoUrls also returns here when nothing
            // is recorded, because both lists are then empty.
            if(currentVideoUrls == videoUrls) {
                return
            }

            // The old popup and its keyboard tracker must go before the new URLs are stored: its
            // dismiss() clears currentVideoUrls synchronously and would otherwise wipe the new list.
            innerHidePopup()

            // A copy is kept, so later changes to the caller's list do not affect the repeat
            // check.
            currentVideoUrls.clear()
            currentVideoUrls.addAll(videoUrls)

            // Showing and dismissing run on the activity's lifecycle scope; showing is skipped once it is finishing
            popupWindow = object : PopupWindow(innerView, width, height, false) {
                // The URL list is cleared right away, before the launched coroutine removes the
                // window.
                override fun dismiss() {
                    currentVideoUrls.clear()
                    // ATOMIC: the destroy observer may run after the scope is cancelled, and the
                    // window must still go.
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch(start = CoroutineStart.ATOMIC) {
                        try {
                            // super.dismiss is what calls the OnDismissListener set below, so
                            // innerDismissAction runs inside this coroutine.
                            super.dismiss()
                        } catch (e: Exception) {

                        }
                    }
                }

                override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
                    // A finishing activity gets no window at all, yet currentVideoUrls stays
                    // filled, so the same list is ignored until a dismiss clears it.
                    if (activity.isFinishing) return
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            super.showAtLocation(parent, gravity, x, y)
                        } catch (e: Exception) {
                            // A failed show clears the list, so the next call can show the same
                            // URLs again.
                            currentVideoUrls.clear()
                        }
                    }
                }
            }


            popupWindow?.apply {
                // With clipping off the window may sit partly outside the screen, which dragging
                // past the edges relies on.
                isClippingEnabled = false

                setOnDismissListener {
                    innerDismissAction()
                }
            }


            // addObserver brings a new observer up to the lifecycle's current state, so on an
            // already resumed activity innerOnResumeAction runs during this call, before the popup
            // is shown and before innerInitialize. The observer stays registered after
            // innerHidePopup and is removed only by the next innerShowPopup.
            val newLifecycleObserver = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            innerOnResumeAction()
                        }
                        Lifecycle.Event.ON_PAUSE -> {
                            innerOnPauseAction()
                        }
                        Lifecycle.Event.ON_DESTROY -> {
                            // Destroying the activity hides the popup, which also clears
                            // currentVideoUrls and stops the keyboard tracker.
                            innerHidePopup()
                        }
                        else -> {

                        }
                    }
                }
            }

            // Only one observer is kept; the previous one is removed from the activity it was added
            // to before the new one is added.
            lifecycleObserver?.let {
                observedLifecycle?.removeObserver(it)
            }
            observedLifecycle = (activity as? LifecycleOwner)?.lifecycle
            observedLifecycle?.addObserver(newLifecycleObserver)
            lifecycleObserver = newLifecycleObserver

            // Per-call state shared by the keyboard callbacks and the touch listener.
            // currentOffsetHeight holds the keyboard height while the popup is lifted, and
            // screenWidth and screenHeight stay -1 until the first touch-down fills them.
            var currentOffsetHeight = 0
            var screenWidth = -1
            var screenHeight = -1

            // Raw screen coordinates of the last touch-down, used to tell a tap from a drag.
            var startTouchX = -1F
            var startTouchY = -1F

            fixedWidth = width
            fixedHeight = height

            // Bottom-right default. Example: 1080px wide, width 300, marginRight 20 gives x = 760.
            // The TOP and BOTTOM_LEFT cases below store where they show the popup.
            positionX = innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            // Example: a 2000px tall display, height 200, notch height 0 and marginBottom 20 give
            // y = 1780.
            positionY = (innerView.resources.displayMetrics.heightPixels - fixedHeight) + ScreenUtil.getNotchHeight(activity) - marginBottom
            // False at the start of each gesture; the first touch-down sets it and every touch-up
            // resets it.
            var isFirstMove = false
            // Read once here, so every bound below uses the status bar height measured at show
            // time.
            val statusBarHeight = ScreenUtil.getStatusBarHeight(activity)
            // innerHidePopup above cleared the previous one, so its callbacks take this call's
            // marginBottom and statusBarHeight.
            if(keyboardUtil == null) {
                keyboardUtil = KeyboardUtil(
                    activity.window,
                    { keyboardHeight, visibleHeight ->
                        if (keyboardHeight != 0) {
                            // The window moves without changing positionY. Example: positionY
                            // 1500, keyboardHeight 800, fixedHeight 200 and statusBarHeight 60
                            // give 700 + 100 > 60, so with visibleHeight 1100 and marginBottom 20
                            // the popup goes to y = 880. Only when the lifted popup's upper half
                            // would not clear the status bar does it stay at positionY.
                            popupWindow?.update(
                                positionX,
                                (positionY - keyboardHeight).let {
                                    if(it + (fixedHeight/2) > statusBarHeight) {
                                        visibleHeight - fixedHeight - marginBottom
                                    } else {
                                        positionY
                                    }
                                },
                                fixedWidth,
                                fixedHeight
                            )

                            // Remembered so drag bounds and snaps treat the area taken by
                            // keyboardHeight as off limits.
                            currentOffsetHeight = keyboardHeight
                        }
                    },
                    {
                        // The other callback puts the window back at the stored position and drops
                        // the keyboard offset.
                        popupWindow?.update(
                            positionX,
                            positionY,
                            fixedWidth,
                            fixedHeight
                        )
                        currentOffsetHeight = 0
                    }
                ).apply {
                    (activity as? LifecycleOwner)?.lifecycle?.addObserver(this.getLifecycleEventObserver())
                    start()
                }
            }
            // Each case shows the window at the coordinates for its corner; any other value shows
            // nothing, while the observer, keyboard tracker and touch listener are still set up.
            when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                    positionX = marginLeft
                    // Example: statusBarHeight 60 and marginTop 16 put the top edge at y = 76.
                    positionY = statusBarHeight + marginTop
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        positionX,
                        positionY
                    )
                }

                IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                    // positionX keeps the bottom-right default, which equals the x shown here.
                    positionY = statusBarHeight + marginTop
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        positionY
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                    positionX = marginLeft
                    // positionY keeps the default computed above, which equals the y shown here.
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        positionX,
                        (innerView.resources.displayMetrics.heightPixels - fixedHeight) + ScreenUtil.getNotchHeight(
                            activity
                        ) - marginBottom
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        (innerView.resources.displayMetrics.heightPixels - fixedHeight) + ScreenUtil.getNotchHeight(
                            activity
                        ) - marginBottom
                    )
                }

                else -> {}
            }


            // Every touch is consumed, since handled ends up true on each path. A tap triggers the
            // click callbacks, a drag moves the window under the finger, and releasing a drag
            // slides it to the nearer side edge.
            innerView.setOnTouchListener(object : View.OnTouchListener {
                var touchX = 0F
                var touchY = 0F
                private var offsetX: Float = 0F
                private var offsetY: Float = 0F

                // isMoving turns true once a drag leaves the 10px square and is cleared on down
                // and up; isOutOfBounds records that the last move left the allowed area.
                var isMoving = false
                var isOutOfBounds = false

                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    var handled = true

                    if (view == null) {
                        return handled
                    }

                    if (event == null) {
                        return handled
                    }

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {

                            // screenWidth and screenHeight are the largest x and y that keep the
                            // whole popup on the display, taken once per innerShowPopup call.
                            // Example: 1080px wide and fixedWidth 300 give screenWidth = 780.
                            if (screenWidth < 0 || screenHeight < 0) {
                                screenWidth =
                                    innerView.resources.displayMetrics.widthPixels - fixedWidth
                                screenHeight =
                                    innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }

                            // Offset of the finger inside the view; subtracting it from raw
                            // coordinates gives the popup's top-left corner.
                            touchX = event.x
                            touchY = event.y

                            startTouchX = event.rawX
                            startTouchY = event.rawY


                            // isFirstMove is reset on every ACTION_UP, so each new gesture takes
                            // the popup's corner under the finger as the stored position.
                            if (isFirstMove) {
                                offsetX = positionX - event.rawX
                                offsetY = positionY - event.rawY
                            } else {
                                positionX = event.rawX.toInt() - touchX.toInt()
                                positionY = event.rawY.toInt() - touchY.toInt()
                                isFirstMove = true
                            }

                            isMoving = false
                            // A new touch stops any slide still running, so the drag starts from
                            // where the window is.
                            slideToSideJob?.cancel()
                            slideToSideJob = null
                        }

                        MotionEvent.ACTION_UP -> {
                            isFirstMove = false

                            // A tap: no move left the 10px square.
                            if (!isMoving) {
                                handled = true

                                innerClickAction()

                                (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    // After one second the popup is hidden, or, when isAutoClosed
                                    // is false, snapped to a side and kept within the vertical
                                    // bounds.
                                    delay(1_000)
                                    if (isAutoClosed) {
                                        innerHidePopup()
                                    } else {

                                        // Example: with screenWidth 780, positionX 200 is left of
                                        // 390, so x becomes marginLeft, while positionX 500
                                        // becomes 780 - marginRight.
                                        if (positionX < screenWidth / 2) {
                                            positionX = marginLeft
                                        } else {
                                            positionX = screenWidth - marginRight
                                        }

                                        // Above the status bar the popup drops to statusBarHeight
                                        // + marginTop; below the bottom bound, which shrinks by
                                        // the keyboard offset, it rises to that bound minus
                                        // marginBottom.
                                        if (positionY < statusBarHeight) {
                                            positionY = statusBarHeight + marginTop
                                        } else if (positionY > (screenHeight + ScreenUtil.getNotchHeight(
                                                activity
                                            ) - currentOffsetHeight)
                                        ) {
                                            positionY =
                                                (screenHeight + ScreenUtil.getNotchHeight(activity) - currentOffsetHeight) - marginBottom
                                        }
                                        popupWindow?.update(
                                            positionX,
                                            positionY,
                                            fixedWidth,
                                            fixedHeight
                                        )
                                    }
                                }
                                // These run at once, before the delayed hide or snap, so the view
                                // is fully opaque again and listener gets the click right after
                                // innerClickAction.
                                innerView.alpha = 1F
                                isOutOfBounds = false
                                isMoving = false
                                listener?.onClick(innerView)
                            } else {

                                // On API 24 and above in multi-window mode, a released drag only
                                // consumes the event.
                                handled =
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInMultiWindowMode) {

                                        slideToSideJob?.cancel()

                                        // Slides the popup towards the nearer side in 25px steps every 5ms
                                        slideToSideJob =
                                            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                                // Works on copies and writes them back each step, so
                                                // positionX and positionY follow the animation.
                                                var updatedX = positionX
                                                var updatedY = positionY

                                                // The loop ends only by cancellation: cancelling its
                                                // own job lets the rest of the current step run, and
                                                // the next delay then throws CancellationException.
                                                for (i in 0 until Int.MAX_VALUE) {

                                                    delay(5)

                                                    // Example: marginLeft 20 and positionX 110 step
                                                    // through 85, 60, 35 and 10, then snap to 20 and
                                                    // stop.
                                                    if(updatedX < screenWidth / 2) {
                                                        if(updatedX >= marginLeft) {
                                                            updatedX -= 25
                                                            popupWindow?.update(
                                                                updatedX,
                                                                positionY,
                                                                fixedWidth,
                                                                fixedHeight
                                                            )
                                                        }
                                                        else {
                                                            updatedX = marginLeft
                                                            popupWindow?.update(
                                                                updatedX,
                                                                positionY,
                                                                fixedWidth,
                                                                fixedHeight
                                                            )
                                                            slideToSideJob?.cancel()
                                                        }
                                                    } else {
                                                        // Mirror case: x grows in 25px steps until it passes
                                                        // screenWidth - marginRight, then sits at exactly
                                                        // that value.
                                                        if(updatedX <= screenWidth - marginRight) {
                                                            updatedX += 25
                                                            popupWindow?.update(
                                                                updatedX,
                                                                positionY,
                                                                fixedWidth,
                                                                fixedHeight
                                                            )
                                                        }
                                                        else {
                                                            updatedX = screenWidth - marginRight
                                                            popupWindow?.update(
                                                                updatedX,
                                                                positionY,
                                                                fixedWidth,
                                                                fixedHeight
                                                            )
                                                            slideToSideJob?.cancel()
                                                        }
                                                    }


                                                    // A popup inside the top margin band is pushed to
                                                    // statusBarHeight + marginTop, and one inside the
                                                    // bottom margin band above the keyboard offset is
                                                    // pushed to the bottom bound minus marginBottom;
                                                    // outside these bands y is left alone.
                                                    if(positionY >= statusBarHeight && positionY < statusBarHeight + marginTop) {
                                                        updatedY = statusBarHeight + marginTop
                                                        popupWindow?.update(
                                                            updatedX,
                                                            updatedY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                    }
                                                    else if(positionY > (screenHeight + ScreenUtil.getNotchHeight(
                                                            activity
                                                        ) - currentOffsetHeight - marginBottom) && positionY <= (screenHeight + ScreenUtil.getNotchHeight(
                                                            activity
                                                        ) - currentOffsetHeight)) {
                                                        updatedY = (screenHeight + ScreenUtil.getNotchHeight(
                                                            activity
                                                        ) - currentOffsetHeight) - marginBottom
                                                        popupWindow?.update(
                                                            updatedX,
                                                            updatedY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                    }

                                                    // Written each step, so the keyboard callbacks and
                                                    // the next snap use the place the slide has reached.
                                                    positionX = updatedX
                                                    positionY = updatedY
                                                }
                                            }

                                        // A drag released outside the bounds, which can only be
                                        // flagged when disableSwipeOut is true, hides the popup;
                                        // innerHidePopup also cancels the slide just launched.
                                        if (isOutOfBounds) {
                                            innerHidePopup()
                                        }

                                        isMoving = false

                                        true
                                    } else {
                                        true
                                    }
                            }


                        }

                        // The window follows the finger only while isMoving is true. Since
                        // isMoving is set at the end of this block, the move that first leaves the
                        // 10px square places the window only on the following move.
                        MotionEvent.ACTION_MOVE -> {
                            handled =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInMultiWindowMode) {
                                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                        positionX = event.rawX.toInt() - touchX.toInt()
                                        positionY = event.rawY.toInt() - touchY.toInt()

                                        if (isMoving) {
                                            popupWindow?.update(
                                                positionX,
                                                positionY,
                                                fixedWidth,
                                                fixedHeight
                                            )
                                        }

                                        if (disableSwipeOut) {
                                            // The allowed area is x from 0 to screenWidth and y
                                            // from statusBarHeight to the bottom bound lifted by
                                            // the keyboard offset; inside it the popup is opaque.
                                            if ((positionX in 0..screenWidth && positionY in statusBarHeight..(screenHeight + ScreenUtil.getNotchHeight(
                                                    activity
                                                ) - currentOffsetHeight))
                                            ) {

                                                innerView.alpha = 1F

                                                isOutOfBounds = false
                                            } else {
                                                // Vibrates only on the move that first crosses out,
                                                // not on every move outside.
                                                if (!isOutOfBounds && canVibrated) {
                                                    vibrate(innerView.context)
                                                }
                                                innerView.alpha = 0.5f

                                                isOutOfBounds = true
                                            }
                                        }

                                        // A drag only counts as a move once it leaves a 10px square around the start point
                                        if (!isMoving) {
                                            // Example: a move 8px right and 12px down leaves the
                                            // square because of the y step, so isMoving becomes
                                            // true.
                                            isMoving = !((event.rawX - startTouchX < 10F && event.rawX - startTouchX > -10F) && (event.rawY - startTouchY < 10F && event.rawY - startTouchY > -10F))
                                        }
                                    }
                                    true
                                } else {
                                    true
                                }
                        }
                    }

                    return handled
                }
            })
            // The caller gets the window after its listeners are set and its showing has been
            // requested.
            innerInitialize(popupWindow)
        }
    }
}
