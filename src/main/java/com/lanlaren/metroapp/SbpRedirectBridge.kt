/*
 * Records a payment link reported by page JavaScript in the shared reference and loads it in the
 * same WebView.
 */
package com.lanlaren.metroapp

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicReference

class SbpRedirectBridge(
    private val capturedRedirectUrl: AtomicReference<String?>,
    private val webView: WebView
) {
    @JavascriptInterface
    fun onRedirectUrlCaptured(url: String) {
        // Only links starting with the qr.nspk.ru https prefix are kept; any other argument leaves
        // the stored value untouched.
        if (url.startsWith("https://qr.nspk.ru/")) {
            capturedRedirectUrl.set(url)
            // Сразу открываем перехваченную ссылку в WebView
            Handler(Looper.getMainLooper()).post {
                webView.loadUrl(url)
            }
        }
    }
}
