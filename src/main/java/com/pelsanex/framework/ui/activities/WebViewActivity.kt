/*
 * Shows a full-screen WebView that loads the URL passed as the "link" extra; a missing extra
 * throws at start.
 */
package com.pelsanex.framework.ui.activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("link")!!)
    }
}
