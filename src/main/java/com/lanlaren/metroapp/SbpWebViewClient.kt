/*
 * Drives a WebView through a payment flow on eirc.spb.ru and decides where each link goes. On the
 * first finished eirc.spb.ru page it injects hooks that pass any qr.nspk.ru redirectUrl to
 * window.SbpBridge, then opens the payment modal. shouldOverrideUrlLoading rewrites pespay SBP
 * links to SBP_PAYLOAD_HOST and lets that host and eirc.spb.ru load in place. It replays a
 * captured link once for any other web link, and otherwise hands the link to an external app,
 * setting awaitingReturnState.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicReference
import android.os.Handler
import android.os.Looper

/**
 * isModalOpened outlives single page loads so the injection runs once per client;
 * capturedRedirectUrl is shared with the bridge, which fills it from page JavaScript.
 */
class SbpWebViewClient(
    private val isModalOpened: Ref.BooleanRef,
    private val isLoadingState: MutableState<Boolean>,
    private val capturedRedirectUrl: AtomicReference<String?>,
    private val ctx: Context,
    private val awaitingReturnState: MutableState<Boolean>
) : WebViewClient() {
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // A null error gives an empty URL, which fails the check below and cancels.
        val url = error?.url ?: ""
        // The match is a substring test, so any URL containing that text proceeds and every other
        // SSL error is cancelled.
        if (url.contains("eirc.spb.ru", ignoreCase = true)) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The loading flag clears on every finished page, not only on eirc.spb.ru.
        isLoadingState.value = false
        // Открываем модальное окно только один раз, при первой загрузке страницы на eirc.spb.ru
        if (!isModalOpened.element && url?.contains("eirc.spb.ru", ignoreCase = true) == true) {
            isModalOpened.element = true
            // Hooking XHR and Fetch to capture the qr.nspk.ru redirectUrl
            view?.evaluateJavascript("""
(function() {
    if (window.__sbpRedirectHookInstalled) return;
    window.__sbpRedirectHookInstalled = true;

    function tryCapture(raw) {
        try {
            var data = (typeof raw === 'string') ? JSON.parse(raw) : raw;
            if (data && typeof data.redirectUrl === 'string') {
                if (data.redirectUrl.indexOf('qr.nspk.ru') !== -1 && window.SbpBridge) {
                    window.SbpBridge.onRedirectUrlCaptured(data.redirectUrl);
                }
            }
        } catch (e) {}
    }

    function installHook(win) {
        try {
            if (!win || win.__sbpXhrPatched) return;
            win.__sbpXhrPatched = true;
            
            var XHR = win.XMLHttpRequest;
            var origOpen = XHR.prototype.open;
            var origSend = XHR.prototype.send;
            
            XHR.prototype.open = function(method, url) {
                this.__sbpUrl = url;
                return origOpen.apply(this, arguments);
            };
            XHR.prototype.send = function() {
                this.addEventListener('load', function() {
                    try { tryCapture(this.response); } catch (e) {}
                });
                return origSend.apply(this, arguments);
            };
            
            var origFetch = win.fetch;
            if (origFetch) {
                win.fetch = function() {
                    return origFetch.apply(this, arguments).then(function(response) {
                        response.clone().text().then(function(text) { tryCapture(text); }).catch(function() {});
                        return response;
                    });
                };
            }
            
            // Пытаемся заблокировать редирект на уровне функций JS
            var origAssign = win.location.assign;
            win.location.assign = function(url) {
                if (typeof url === 'string' && url.indexOf('pespay.pes.spb.ru') !== -1) return;
                return origAssign.apply(this, arguments);
            };
            var origReplace = win.location.replace;
            win.location.replace = function(url) {
                if (typeof url === 'string' && url.indexOf('pespay.pes.spb.ru') !== -1) return;
                return origReplace.apply(this, arguments);
            };
        } catch (e) {}
    }

    installHook(window);

    function tryHookFrame(frame) {
        try { installHook(frame.contentWindow); } catch (e) {}
    }

    Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(f) {
        tryHookFrame(f);
        f.addEventListener('load', function() { tryHookFrame(f); });
    });

    new MutationObserver(function(mutations) {
        mutations.forEach(function(m) {
            if (!m.addedNodes) return;
            Array.prototype.forEach.call(m.addedNodes, function(node) {
                if (node.tagName === 'IFRAME') {
                    node.addEventListener('load', function() { tryHookFrame(node); });
                }
            });
        });
    }).observe(document.documentElement, { childList: true, subtree: true });
})();
""", null)

            // Queued after the hook script, so the modal's requests go through the patched XHR and
            // fetch.
            view?.evaluateJavascript("MyPayWidget.openModal(91);", null)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A missing request returns false and the WebView loads as usual.
        val uri = request?.url ?: return false
        val urlStr = uri.toString()
        // A URI with no host yields an empty string, which fails every host check and falls
        // through to the fallback step.
        val host = uri.host ?: ""

        // 1. НЕ http/https -> во внешнее приложение
        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
                // Переключаемся в режим ожидания возврата в приложение
                awaitingReturnState.value = true
            } catch (_: Exception) {
                Toast.makeText(ctx, R.string.could_not_open_link, Toast.LENGTH_SHORT).show()
            }
            // True in both outcomes, so the WebView never tries to load the non-web scheme itself.
            return true
        }

        // 2. pespay.pes.spb.ru -> Извлекаем UUID и формируем ссылку qr.nspk.ru
        if (host.contains("pespay.pes.spb.ru", ignoreCase = true)) {
            if (!urlStr.contains("sbpPayment", ignoreCase = true)) {
                // Не SBP редирект - позволяем WebView грузить
                return false
            }
            
            // Извлекаем UUID из последнего сегмента пути URL
            val uuid = urlStr.substringBefore("?")
                .substringAfterLast("/")
                .takeIf { it.isNotBlank() }
                
            if (uuid != null) {
                val nspkUrl = "https://$SBP_PAYLOAD_HOST/$uuid"
                // Мгновенно грузим нужную ссылку в текущем WebView
                Handler(Looper.getMainLooper()).post {
                    view?.loadUrl(nspkUrl)
                }
                return true
            }
        }

        // 3. Позволяем WebView самому грузить qr.nspk.ru и eirc.spb.ru
        if (host.contains(SBP_PAYLOAD_HOST, ignoreCase = true)) return false
        if (host.contains("eirc.spb.ru", ignoreCase = true)) return false

        // 4. Все остальные ссылки: если ранее был перехвачен redirectUrl, грузим его в WebView
        val fallbackUrl = capturedRedirectUrl.get()
        if (fallbackUrl != null) {
            // The captured link is cleared before use, so it is replayed at most once and the next
            // unmatched link goes to the external app.
            capturedRedirectUrl.set(null)
            Handler(Looper.getMainLooper()).post {
                view?.loadUrl(fallbackUrl)
            }
            return true
        }
        
        // Отдаём системе для открытия в браузере.
        try {
            // Web links reaching here open in an external app such as the browser; true keeps the
            // WebView from loading them too.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
            // Переключаемся в режим ожидания возврата в приложение
            awaitingReturnState.value = true
        } catch (_: Exception) {
            Toast.makeText(ctx, R.string.could_not_open_link, Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
