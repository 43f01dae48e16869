/*
 * Opens the URL handed to the starter in a SecureWebView and shows each loaded page's title in the
 * action bar. The back key steps back through the page history before it leaves the screen.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.components.SecureWebView

/**
 * A web page inside the app, with the page title in the action bar.
 */
class InnerBrowserActivity : PathRoutedActivity() {

    private lateinit var webView: SecureWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_inner_browser_activity)
        webView = findViewById(R.id.lobi_inner_browser_web_view)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // A page without a title leaves the previous title in place.
                view.title?.let { setActionBarTitle(it) }
            }
        }
        // With no URL extra the screen closes at once.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) } ?: finish()
    }

    override fun onBackPressed() {
        // Back walks the page history first; only on the first page does it close the screen.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"

        @JvmStatic
        fun startWebView(url: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/inner_browser")
                putString(EXTRA_URL, url)
            })
        }
    }
}
