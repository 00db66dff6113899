/*
 * Checks DetailWebViewActivity under Robolectric: the URL it loads from the Intent, the layout
 * chosen by the to-be flag in SharedPreferences, the WebView settings and clients, and back
 * navigation. It also checks how window insets become WebView padding, including the full-bleed
 * and drawer calls that drop or keep the top padding. Each test builds a fresh activity through
 * start(). Insets go straight to the WebView, so the padding read back shows what its listener
 * did.
 */
package com.qualetra.app.activity

import android.content.Context
import android.content.Intent
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.eightseconds.R
import com.qualetra.app.utils.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailWebViewActivityTest {

    private val url = "https://example.com/detail"

    /**
     * A null url leaves EXTRA_URL out, so getStringExtra returns null and BaseWebviewActivity
     * loads nothing.
     */
    private fun start(url: String? = this.url): DetailWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailWebViewActivity::class.java)
        if (url != null) intent.putExtra(BaseWebviewActivity.EXTRA_URL, url)
        return Robolectric.buildActivity(DetailWebViewActivity::class.java, intent).setup().get()
    }

    /** Dispatches system bars of top 60 and bottom 40, and a keyboard of 300 when [ime] is set. */
    private fun dispatchInsets(activity: DetailWebViewActivity, ime: Boolean = false) {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, if (ime) 300 else 0))
            .setVisible(WindowInsetsCompat.Type.ime(), ime)
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.webView, insets)
    }

    @Test
    fun loadsTheUrlTheIntentCarries() {
        assertEquals(url, shadowOf(start().webView).lastLoadedUrl)
        assertNull(shadowOf(start(url = null).webView).lastLoadedUrl)
    }

    @Test
    fun picksTheLayoutFromTheToBeFlag() {
        assertEquals(R.layout.activity_webview_detail, start().getLayoutResId())

        // commit, unlike apply, finishes the write before start() reads the flag.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences(SharedPrefsManager.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(SharedPrefsManager.KEY_TO_BE_LAYOUT, true).commit()
        val activity = start()
        assertEquals(R.layout.activity_webview_big_event, activity.getLayoutResId())
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun setsTheWebViewUp() {
        val webView = start().webView
        val settings = webView.settings
        // Only the suffix is compared, so whatever precedes the app's part of the user agent goes
        // unchecked.
        val suffix = RuntimeEnvironment.getApplication().getString(R.string.user_agent) + "/app_version_1.0.0/"
        assertTrue(settings.userAgentString, settings.userAgentString.endsWith(suffix))
        assertTrue(settings.allowContentAccess)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).webChromeClient is BaseWebviewActivity.DefaultWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("androidJavaScript") is BaseWebviewActivity.JsBridge)

        // No hook takes a link, so the WebView loads it itself.
        val client = shadowOf(webView).webViewClient
        assertTrue(client is BaseWebviewActivity.ActivityWebClient)
        // The String overload is called directly, since that is the one ActivityWebClient
        // overrides.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"))
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        val activity = start()
        // With two entries, the first back goes to url; the second has nowhere to go and finishes
        // the activity.
        shadowOf(activity.webView).pushEntryToHistory(url)
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/next")

        activity.onBackPressed()
        assertEquals(url, activity.webView.url)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun padsTheRootForSystemBarsAndKeyboard() {
        val activity = start()
        dispatchInsets(activity)
        assertEquals(listOf(60, 40), activity.webView.run { listOf(paddingTop, paddingBottom) })

        // With the keyboard up, the bottom padding is the keyboard's 300, neither the bars' 40 nor
        // their sum.
        dispatchInsets(activity, ime = true)
        assertEquals(300, activity.webView.paddingBottom)
    }

    @Test
    fun fullBleedDropsAndRestoresTheTopPadding() {
        val activity = start()
        // Each call is followed by a dispatch, because the padding is only checked after insets
        // arrive.
        activity.applyTopEdgeFullBleed()
        dispatchInsets(activity)
        assertEquals(0, activity.webView.paddingTop)

        activity.restoreTopEdgeFullBleed()
        dispatchInsets(activity)
        assertEquals(60, activity.webView.paddingTop)
    }

    @Test
    fun drawerRestoresFullBleedOnlyWhereItClearedIt() {
        // Opening the drawer restores the top padding that full bleed cleared, and closing it
        // clears the padding again.
        val activity = start()
        activity.applyTopEdgeFullBleed()
        activity.restoreTopEdgeOpenDrawer()
        dispatchInsets(activity)
        assertEquals(60, activity.webView.paddingTop)
        activity.applyTopEdgeCloseDrawer()
        dispatchInsets(activity)
        assertEquals(0, activity.webView.paddingTop)

        // Once full bleed is restored, opening and closing the drawer must not clear the padding,
        // since full bleed no longer holds.
        activity.restoreTopEdgeFullBleed()
        activity.restoreTopEdgeOpenDrawer()
        activity.applyTopEdgeCloseDrawer()
        dispatchInsets(activity)
        assertEquals(60, activity.webView.paddingTop)
    }
}
