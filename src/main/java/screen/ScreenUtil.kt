package screen

import android.app.Activity
import android.os.Build

object ScreenUtil {

    /** The framework's status bar height, in pixels. */
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** The display cutout's safe top inset, in pixels; 0 without a cutout. */
    @JvmStatic
    fun getNotchHeight(activity: Activity): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        return activity.window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
    }
}
