package com.lanlaren.metroapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val YANDEX_CLIENT_ID = "YANDEX_CLIENT_ID"
private const val YANDEX_REDIRECT_URI = "metroapp://yandex.auth"

/**
 * Sign-in with Yandex ID. The returned function opens Yandex's OAuth page in the browser; its
 * redirect `metroapp://yandex.auth#access_token=…` comes back to MainActivity, which hands it here
 * as [savedIntentData]. Then [onYandexLogin] runs, the token is turned into a Firebase account
 * ([handleYandexTokenAndFirebaseSignIn]) and [onOAuthSuccess] (name, uid) or [onOAuthError]
 * (message) follows on the main thread.
 */
@Composable
fun rememberYandexAuthLauncher(
    savedIntentData: Uri?,
    onYandexLogin: () -> Unit,
    onOAuthSuccess: (String, String) -> Unit,
    onOAuthError: (String) -> Unit
): () -> Unit {
    val context = LocalContext.current
    val onLogin by rememberUpdatedState(onYandexLogin)
    val onSuccess by rememberUpdatedState(onOAuthSuccess)
    val onError by rememberUpdatedState(onOAuthError)

    // Keyed on the redirect, so each redirect is handled once; recompositions don't restart it.
    LaunchedEffect(savedIntentData) {
        val uri = savedIntentData ?: return@LaunchedEffect
        // The implicit flow puts the answer in the fragment; an error may come in the query.
        val params = (uri.fragment ?: uri.query).orEmpty().split('&')
            .mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 } }
            .associate { (key, value) -> key to Uri.decode(value) }
        val token = params["access_token"]
        if (token.isNullOrBlank()) {
            onError(params["error_description"] ?: params["error"] ?: "Нет токена в ответе Яндекса")
            return@LaunchedEffect
        }
        onLogin()
        handleYandexTokenAndFirebaseSignIn(
            accessToken = token,
            appContext = context.applicationContext,
            setIsYandexUser = { setYandexUser(context, it) },
            onSuccess = {
                val user = FirebaseAuth.getInstance().currentUser
                onSuccess(user?.email.orEmpty(), user?.uid.orEmpty())
            },
            // Errors are reported from the network thread; the caller's UI runs on the main one.
            onError = { message -> launch(Dispatchers.Main) { onError(message) } }
        )
    }

    return remember(context) {
        {
            val url = "https://oauth.yandex.ru/authorize?response_type=token" +
                "&client_id=$YANDEX_CLIENT_ID&redirect_uri=" + Uri.encode(YANDEX_REDIRECT_URI)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}

private const val YANDEX_USER_KEY = "yandex_user"

/** Remembers that the account was made from a Yandex ID (its password is derived, not typed). */
fun setYandexUser(context: Context, isYandexUser: Boolean) {
    context.getSharedPreferences("metroapp_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean(YANDEX_USER_KEY, isYandexUser).apply()
}
