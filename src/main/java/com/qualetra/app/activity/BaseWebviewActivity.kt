package com.qualetra.app.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eightseconds.R
import com.qualetra.app.network.data.intro.MainTabs

/**
 * Shows a layout holding a WebView and loads the URL that the starting Intent carries under
 * [EXTRA_URL]. Subclasses pick the layout and set the WebView up.
 */
abstract class BaseWebviewActivity : EdgeActivity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        webView = findViewById(R.id.webview)
        initWebView(webView)
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    abstract fun getLayoutResId(): Int
    abstract fun shouldOverrideUrl(url: String?): Boolean
    abstract fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
    abstract fun shouldOverrideNavigation(view: WebView?, url: String?): Boolean
    abstract fun onPageProgress(progress: Int)
    abstract fun onTabChanged(position: Int, menu: MainTabs?)
    abstract fun initWebView(webview: WebView?)

    class DefaultWebChromeClient : WebChromeClient()

    /**
     * Lets the activity take a link; when none of its hooks does, the WebView loads it itself.
     */
    class ActivityWebClient(private val activity: BaseWebviewActivity) : WebViewClient() {
        // The request-taking overload hands the URL on to this one.
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return activity.shouldOverrideUrl(url) ||
                activity.shouldOverrideUrlLoading(view, url) ||
                activity.shouldOverrideNavigation(view, url)
        }
    }

    /**
     * The object that page scripts reach as window.androidJavaScript.
     */
    class JsBridge(val webview: WebView)

    companion object {
        const val EXTRA_URL = "url"
    }
}
