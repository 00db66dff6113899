/*
 * Shows a detail page in a WebView on top of BaseWebviewActivity, choosing one of two layouts from
 * a shared setting. initWebView extends the user agent, applies the shared WebView setup and
 * registers a JavaScript bridge. Back presses walk the WebView history before closing the
 * activity.
 */
package com.qualetra.app.activity

import android.webkit.WebView
import com.eightseconds.R
import com.qualetra.app.MainApplication
import com.qualetra.app.network.data.intro.MainTabs
import com.qualetra.app.utils.Logger
import com.qualetra.app.utils.SharedPrefsManager
import com.qualetra.app.utils.WebViewConfigurator

class DetailWebViewActivity : BaseWebviewActivity() {
    private val tag = "DetailWebViewActivity"

    override fun getLayoutResId(): Int {
        // Read on each call, so the as-is layout is used whenever the to-be flag is off.
        return if (!MainApplication.sharedManager().isToBeLayoutEnabled()) {
            Logger.i("TGOOD", ">> as-is layout (activity_webview_detail)")
            R.layout.activity_webview_detail
        } else {
            Logger.i("TGOOD", ">> to-be layout (activity_webview_big_event)")
            R.layout.activity_webview_big_event
        }
    }
    /**
     * Each URL hook returns false for any URL, null included, and the progress and tab callbacks
     * are empty.
     */
    override fun shouldOverrideUrl(url: String?) = false
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = false
    override fun shouldOverrideNavigation(view: WebView?, url: String?) = false
    override fun onPageProgress(progress: Int) {}
    override fun onTabChanged(position: Int, menu: MainTabs?) {}

    override fun initWebView(webview: WebView?) {
        // With no WebView, nothing is configured and no bridge is added.
        if (webview == null)
            return
        webview.settings.apply {
            // Appends to the existing agent, so with stored version 3.2.1 the agent ends in the
            // user_agent string followed by /app_version_3.2.1/; this@DetailWebViewActivity is
            // needed because this inside apply is the WebSettings.
            userAgentString = this.userAgentString + getString(R.string.user_agent) + "/app_version_${SharedPrefsManager.sharedManager(this@DetailWebViewActivity).getAppVersion()}" + "/"
            allowContentAccess = true
        }
        WebViewConfigurator.initWebView(this, webview, BaseWebviewActivity.DefaultWebChromeClient(), BaseWebviewActivity.ActivityWebClient(this))
        val jsBridge = BaseWebviewActivity.JsBridge(webview)
        // Page scripts reach the bridge under the global name androidJavaScript, so that name must
        // match what the pages call.
        webview.addJavascriptInterface(jsBridge, "androidJavaScript")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
