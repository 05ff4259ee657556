/*
 * Supplies a WebView with JavaScript on from construction, plus an open WebViewClient base for
 * payments to extend.
 */
package com.pingplusplus.android

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/** The WebView that the payments load their pages in; payment pages need JavaScript. */
class WebViewEx(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }

    open class BaseWebViewClient : WebViewClient()
}
