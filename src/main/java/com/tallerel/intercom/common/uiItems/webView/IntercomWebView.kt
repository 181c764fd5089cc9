/*
 * Shows a web page on its own screen: show passes the address under the "url" key, and onCreate
 * reads it back, enables JavaScript and loads it.
 */
package com.tallerel.intercom.common.uiItems.webView

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import com.tallerel.intercom.R
import com.tallerel.intercom.common.uiItems.IntercomAppActivity

class IntercomWebView : IntercomAppActivity(true, R.layout.activity_webview) {

    companion object {
        fun show(url: String, context: Context) {
            instantiate(context, IntercomWebView::class.java, "url", url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val myWebView = findViewById<WebView>(R.id.webview)
        myWebView.settings.run { javaScriptEnabled = true }
        // A missing bundle or a missing key both fall back to an empty string, so url is never
        // null here.
        val url = intent.extras?.getString("url", "") ?: ""
        if (url.isEmpty()) {
            finish()
        }
        findViewById<WebView>(R.id.webview).loadUrl(url)
    }
}
