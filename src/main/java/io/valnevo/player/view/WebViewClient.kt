package io.valnevo.player.view

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicReference

/**
 * Sets [loadStatus] to SUCCESS once the page has finished loading, or to ERROR when the main page
 * fails; a failed page stays ERROR even though it also finishes.
 */
fun createWebViewClient(loadStatus: AtomicReference<GLWebView.LoadStatus>) = object : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        loadStatus.compareAndSet(GLWebView.LoadStatus.LOADING, GLWebView.LoadStatus.SUCCESS)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) loadStatus.set(GLWebView.LoadStatus.ERROR)
    }
}
