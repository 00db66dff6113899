/*
 * Pads an activity's root layout for edge-to-edge display on API 35 and above, hooking in after
 * every setContentView overload. The installed listener pads the first child of the content frame
 * by the system bar insets, uses the keyboard's bottom inset while it is shown, and drops top
 * padding while topEdgeFullBleed is set. The full-bleed methods flip that flag, recolor the status
 * bar and ask for a new inset pass. The drawer pair records whether opening a drawer undid full
 * bleed, so closing it re-applies only that case. Subclasses can watch each pass through
 * InsetsListener.
 */
package com.qualetra.app.activity

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.qualetra.app.utils.Logger

open class EdgeActivity : FragmentActivity() {

    /**
     * Receives the system bar insets after the padding is set on each pass; null means no one is
     * told.
     */
    private var insetsListener: InsetsListener? = null
    private var topEdgeFullBleed = false
    /**
     * True only between restoreTopEdgeOpenDrawer undoing an active full bleed and
     * applyTopEdgeCloseDrawer putting it back.
     */
    private var restoredByDrawer = false

    interface InsetsListener {
        fun onInsetsApplied(insets: Insets)
    }

    override fun setContentView(layoutResId: Int) {
        // super runs first so the new root view exists before the listener looks it up.
        super.setContentView(layoutResId)
        applyEdgeToEdgeIfNeeded()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        applyEdgeToEdgeIfNeeded()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        applyEdgeToEdgeIfNeeded()
    }

    /**
     * API 35+에서만 EdgeToEdge 적용
     */
    private fun applyEdgeToEdgeIfNeeded() {
        // Below API 35 no listener is installed and the layout keeps its own padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        installInsetsListener()
    }

    /**
     * Inset 자동 적용 리스너 설치
     */
    private fun installInsetsListener() {
        // Only the first child of the content frame gets the listener; if the frame is empty,
        // nothing is installed.
        val contentView = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        if (contentView == null) {
            Logger.d("EDGE", ">> Root view not found in contentView.")
            return
        }

        ViewCompat.setOnApplyWindowInsetsListener(contentView) { v, insets ->
            Logger.i("EDGE", "Refresh Inset!!")
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            // With the keyboard shown and ime.bottom 900 against a 48 px navigation bar, bottom
            // padding is 900; once it is hidden, 48.
            val bottomInset = if (insets.isVisible(WindowInsetsCompat.Type.ime())) ime.bottom else systemBars.bottom
            val topInset = if (topEdgeFullBleed) 0 else systemBars.top
            // Replaces any padding the root had from its layout.
            v.setPadding(systemBars.left, topInset, systemBars.right, bottomInset)

            Logger.d(">> Insets applied: systemBars=$systemBars, ime=$ime")

            insetsListener?.onInsetsApplied(systemBars)

            // The insets are returned unconsumed, so they still reach the root's children.
            insets
        }
    }

    protected fun getInsetsListener(): InsetsListener? {
        return insetsListener
    }

    protected fun setInsetsListener(listener: InsetsListener?) {
        this.insetsListener = listener
    }

    /**
     * 외부에서 Insets 재평가를 요청하고 싶을 때
     */
    fun requestApplyInsets() {
        val contentView = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        if (contentView == null) {
            Logger.d(">> Root view not found in contentView.")
            return
        }
        // Triggers a new pass so the listener reads the current topEdgeFullBleed.
        ViewCompat.requestApplyInsets(contentView)
    }

    fun applyTopEdgeFullBleed() {
        Logger.i("EDGE", "++ applyTopEdgeFullBleed()")
        // Below API 35 the flag stays unchanged, and so does the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        topEdgeFullBleed = true

        // A transparent bar with zero top padding lets content draw under the status bar; light
        // appearance gives dark icons.
        window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }

        requestApplyInsets()
    }

    fun restoreTopEdgeFullBleed() {
        Logger.i("EDGE", "++ restoreTopEdgeFullBleed()")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        topEdgeFullBleed = false

        // Turns the bar white again and brings top padding back to systemBars.top on the next
        // pass.
        window.statusBarColor = Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }

        requestApplyInsets()
    }

    fun restoreTopEdgeOpenDrawer() {
        Logger.i("EDGE", "++ restoreTopEdgeOpenDrawer()")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        // Acts only while full bleed is on, so a drawer over a normal screen leaves
        // restoredByDrawer false.
        if (!topEdgeFullBleed) return
        Logger.e("EDGE", "Full Bleed 해제!!")
        restoredByDrawer = true
        restoreTopEdgeFullBleed()
    }

    fun applyTopEdgeCloseDrawer() {
        Logger.i("EDGE", "++ applyTopEdgeCloseDrawer()")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        // Full bleed on, drawer opens (restored, flag set), drawer closes (full bleed re-applied,
        // flag cleared); without an earlier restore, closing changes nothing.
        if (!restoredByDrawer) return
        Logger.e("EDGE", "Full Bleed 다시 적용!!")
        restoredByDrawer = false
        applyTopEdgeFullBleed()
    }

}
