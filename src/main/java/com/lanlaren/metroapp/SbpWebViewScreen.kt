/*
 * Hosts a payment web page inside a full-screen Compose surface with a close bar and a loading
 * spinner. The screen remembers three pieces of state and hands them to the WebView factory: the
 * loading flag behind the spinner, a slot for a redirect URL, and a modal-opened flag. Both the
 * WebView client and the JavaScript bridge receive the redirect slot. Back and the close button
 * both call onClose, and the WebView is destroyed when it leaves the composition.
 */
package com.lanlaren.metroapp

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/** The payment page whose SBP widget [SbpWebViewClient] opens once it has loaded. */
const val SBP_PAGE_URL = "https://eirc.spb.ru/"

/**
 * The SBP page for cards that are not Podorozhnik: a WebView on [SBP_PAGE_URL] that the client
 * steers to the NSPK link and that hands bank-app links to the system; [awaitingReturn] is set
 * when it does.
 */
@Composable
fun SbpWebViewScreen(awaitingReturn: MutableState<Boolean>, onClose: () -> Unit) {
    // Starts true, so the spinner shows before any page event; in this file only the WebView
    // client is given this flag.
    val isLoading = remember { mutableStateOf(true) }
    // Methods of a JavaScript interface run on a WebView background thread, so this slot, shared
    // by the bridge and the client, is an AtomicReference; writing it never recomposes the screen.
    val capturedRedirectUrl = remember { AtomicReference<String?>(null) }
    // A plain holder, remembered so the flag survives recomposition without causing any.
    val isModalOpened = remember { Ref.BooleanRef() }
    // Back closes the screen instead of stepping back through the page's history.
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Закрыть") }
                Text(stringResource(R.string.sbp_webview_title), style = MaterialTheme.typography.titleMedium)
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The factory runs only when the view is created, so recomposition neither
                // rebuilds the WebView nor reloads the page.
                AndroidView(
                    factory = { ctx -> createSbpWebView(ctx, isModalOpened, isLoading, capturedRedirectUrl, awaitingReturn) },
                    onRelease = { it.destroy() },
                    modifier = Modifier.fillMaxSize()
                )
                // Drawn after the AndroidView in the same Box, so it sits on top of the page.
                if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * Order matters: settings first, then client and bridge, then loadUrl, so the first load already
 * goes through the client.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun createSbpWebView(
    context: Context,
    isModalOpened: Ref.BooleanRef,
    isLoading: MutableState<Boolean>,
    capturedRedirectUrl: AtomicReference<String?>,
    awaitingReturn: MutableState<Boolean>,
): WebView = WebView(context).apply {
    // The client's hooks run as page JavaScript and report back through window.SbpBridge.
    settings.javaScriptEnabled = true
    // Lets the page use localStorage and sessionStorage.
    settings.domStorageEnabled = true
    webViewClient = SbpWebViewClient(isModalOpened, isLoading, capturedRedirectUrl, context, awaitingReturn)
    // Interfaces are injected only on the next page load, so the bridge has to be added before
    // loadUrl.
    addJavascriptInterface(SbpRedirectBridge(capturedRedirectUrl, this), "SbpBridge")
    loadUrl(SBP_PAGE_URL)
}
