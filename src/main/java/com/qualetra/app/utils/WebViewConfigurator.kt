package com.qualetra.app.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewConfigurator {

    /**
     * Turns JavaScript on, since pages talk to the app's bridge, and sets the two clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(activity: Activity, webview: WebView, chromeClient: WebChromeClient, webClient: WebViewClient) {
        webview.settings.javaScriptEnabled = true
        webview.webChromeClient = chromeClient
        webview.webViewClient = webClient
    }
}
