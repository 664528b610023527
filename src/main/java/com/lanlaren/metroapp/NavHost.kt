/*
 * Builds the app's navigation graph and the sign-in plumbing around it. MetroNavHost keeps state
 * holders for the black cover and the cards-tab unlock. Screen-off broadcast receivers and
 * lifecycle observers feed those holders; DisposableEffects register them and remove them on
 * disposal. NFC intents from a flow become deep-link navigations to the add-card route, and Google
 * sign-in ends in Firebase Auth through an activity-result launcher.
 * handleYandexTokenAndFirebaseSignIn takes a Yandex access token, fetches the profile over HTTP,
 * derives a Firebase password from the Yandex id and stores the first name in Firestore. A guest
 * flag in shared preferences, read together with the Firebase user by startDestination, picks the
 * first route.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavDeepLinkRequest
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import androidx.navigation.navOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Hosts every route of the app; the view models are handed on to MainRoute, and savedIntentData
 * goes only to the Yandex launcher.
 */
@Composable
fun MetroNavHost(
    alertViewModel: AlertViewModel,
    alertsViewModel: AlertsViewModel,
    linesViewModel: LinesViewModel,
    newsViewModel: NewsViewModel,
    notificationBadgeViewModel: NotificationBadgeViewModel,
    appVersionViewModel: AppVersionViewModel,
    savedIntentData: Uri? = null,
    onLoginSuccess: () -> Unit = {},
    navController: NavHostController = rememberNavController(),
    nfcIntents: Flow<Intent>? = null
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val lifecycleOwner = LocalLifecycleOwner.current
    // The URL opener is remembered per context so the same lambda instance serves as a stable key
    // of the graph builder below.
    val onUrl = remember(context) { { url: String ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } }
    
    // Состояние для отслеживания, показывать или нет BlackScreen
    val shouldShowBlackScreen = remember { mutableStateOf(false) }
    // Set on screen-off but never read or reset within this function.
    val isScreenOff = remember { mutableStateOf(false) }
    // Despite the name, it tracks ON_START/ON_STOP, so it is true whenever the activity is
    // started, whether or not it is resumed.
    val isActivityResumed = remember { mutableStateOf(false) }
    
    // Создаем BroadcastReceiver для отслеживания выключения экрана
    DisposableEffect(lifecycleOwner) {
        // The screen-off broadcast is only delivered to a dynamically registered receiver, which
        // is why it is created and registered here rather than declared elsewhere.
        val screenOffReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    isScreenOff.value = true
                    // The cover is raised only when the screen goes off while the app is started;
                    // a screen-off while the app is in the background leaves it down.
                    if (isActivityResumed.value) {
                        shouldShowBlackScreen.value = true
                    }
                }
            }
        }
        
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Registered against the composition's context and removed in onDispose, so it lives
        // exactly as long as this effect for the given lifecycle owner.
        context.registerReceiver(screenOffReceiver, intentFilter)

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isActivityResumed.value = true
                }
                Lifecycle.Event.ON_STOP -> {
                    isActivityResumed.value = false
                    // Stopping clears the cover, so the next start shows the main screen again
                    // instead of the black box.
                    shouldShowBlackScreen.value = false
                }
                else -> { /* no-op */ }
            }
        }

        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        onDispose {
            // Unregister the receiver and remove lifecycle observer
            runCatching {
                // unregisterReceiver throws if the receiver is no longer registered; runCatching
                // swallows that so disposal still goes on to remove the observer.
                context.unregisterReceiver(screenOffReceiver)
            }
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    
    // Session unlock of the cards tab: ScreenOffReceiver drops it when the screen turns off while
    // the app is visible, and a pending relock is applied on the next start.
    val cardsUnlockedInSession = remember { mutableStateOf(false) }
    val shouldLockCardsOnNextForeground = remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        // Seeded from the current lifecycle state because the effect can start after ON_START has
        // already fired, and the receiver must know the app is visible.
        val appVisible = mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val receiver = ScreenOffReceiver(appVisible, shouldLockCardsOnNextForeground, cardsUnlockedInSession)
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                appVisible.value = true
                // A relock requested while the screen was off is applied once and then cleared, so
                // later starts keep the unlock until the next screen-off.
                if (shouldLockCardsOnNextForeground.value) {
                    shouldLockCardsOnNextForeground.value = false
                    cardsUnlockedInSession.value = false
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                appVisible.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block must end in a disposal result; this object receives
        // everything registered above so it can undo it.
        ScreenReceiverDisposable(lifecycleOwner, observer, context, receiver)
    }

    // An NFC tag that reaches the running activity opens the add-card screen through its deep link.
    LaunchedEffect(navController, nfcIntents) {
        // collect suspends for as long as the effect lives and is cancelled when navController or
        // the flow changes or the host leaves composition; launchSingleTop keeps repeated taps
        // from stacking several copies of the add-card screen.
        nfcIntents?.collect { intent ->
            navController.navigate(NavDeepLinkRequest(intent), navOptions { launchSingleTop = true })
        }
    }

    // Состояние загрузки OAuth
    val oauthLoading = remember { mutableStateOf(false) }

    // Лаунчер для Yandex OAuth
    val yandexAuthLauncher = rememberYandexAuthLauncher(
        savedIntentData = savedIntentData,
        onYandexLogin = {
            onLoginSuccess()
            oauthLoading.value = true
            navController.navigate("oauth_loading") {
                // Non-inclusive pop keeps the entry screen beneath the loading spinner.
                popUpTo("entry") { inclusive = false }
            }
        },
        onOAuthSuccess = { username, uid ->
            clearGuestLogin(context)
            oauthLoading.value = false
            Log.d("MetroNavHost", "OAuth success: username=$username, uid=$uid")
            navController.navigate("main") {
                // navigate("main") matches the route "main?tab={tab}" because the tab query
                // argument is optional, so the main screen opens on tab 0.
                popUpTo(0) { inclusive = true }
            }
        },
        onOAuthError = { error ->
            oauthLoading.value = false
            Log.e("MetroNavHost", "OAuth error: $error")
            Toast.makeText(context, "Ошибка входа через Yandex: $error", Toast.LENGTH_LONG).show()
            // Возвращаемся на экран входа при ошибке
            navController.navigate("entry") {
                popUpTo(0) { inclusive = true }
            }
        }
    )

    // Google Sign-In: the entry screen's Google button starts this launcher with the client's intent.
    val googleAuthUiClient = remember(context) {
        // requestIdToken is what makes account.idToken available for
        // GoogleAuthProvider.getCredential in the result callback.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        GoogleAuthUiClient(context, GoogleSignIn.getClient(context, options))
    }
    // Google Sign-In лаунчер
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Any result code other than RESULT_OK, such as a cancelled picker, falls through and
            // does nothing.
            val accountTask: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws the ApiException carried by a failed task, which the catch
                // below turns into a toast.
                val account = accountTask.getResult(ApiException::class.java)
                val credential: AuthCredential = GoogleAuthProvider.getCredential(account.idToken, null)
                // Play services task listeners run on the main thread by default, so the
                // navigation and toast calls inside are made on it.
                FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener { authResult ->
                        if (authResult.isSuccessful) {
                            // Removing the guest flag leaves the Firebase user as the only thing
                            // that keeps startDestination on "main".
                            clearGuestLogin(context)
                            navController.navigate("main") {
                                // The inclusive pop removes the entry screen, so Back from the
                                // main screen does not return to sign-in.
                                popUpTo("entry") { inclusive = true }
                            }
                        } else {
                            Toast.makeText(context, "Ошибка входа через Google: ${authResult.exception?.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    }
            } catch (e: Exception) {
                Toast.makeText(context, "Ошибка авторизации Google: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Evaluated on each recomposition from the cached Firebase user and the guest flag.
    val start = startDestination(context)

    // The builder lambda is rebuilt only when one of these keys changes; the state holders read
    // inside it are not keys, but they are remembered objects whose .value is read during
    // composition, so their changes still recompose the destinations.
    val graphContent: NavGraphBuilder.() -> Unit = remember(
        context,
        navController,
        yandexAuthLauncher,
        googleSignInLauncher,
        googleAuthUiClient,
        onUrl,
        alertViewModel,
        alertsViewModel,
        linesViewModel,
        newsViewModel,
        notificationBadgeViewModel,
        appVersionViewModel
    ) { {
        composable("oauth_loading") {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        composable("entry") {
            // Remembered inside the destination, so the route object survives recomposition of the
            // entry screen and is recreated only for a new controller or launcher.
            val route = remember(navController, yandexAuthLauncher) {
                AuthRoute(
                    context = context,
                    navController = navController,
                    startYandexAuth = yandexAuthLauncher,
                    startGoogleAuth = { googleSignInLauncher.launch(googleAuthUiClient.getSignInIntent()) },
                    openLegalUrl = onUrl
                )
            }
            // Each route object is invoked with the destination's animated content scope and its
            // back stack entry.
            route(this, it)
        }
        composable("nickname") {
            val route = remember(navController) { WelcomeRoute(navController) }
            route(this, it)
        }
        composable("about") {
            val route = remember(navController) { AboutRoute(navController) }
            route(this, it)
        }
        composable(
            "main?tab={tab}",
            arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 })
        ) {
            val route = remember(navController) {
                MainRoute(
                    navController = navController,
                    alertViewModel = alertViewModel,
                    alertsViewModel = alertsViewModel,
                    linesViewModel = linesViewModel,
                    newsViewModel = newsViewModel,
                    notificationBadgeViewModel = notificationBadgeViewModel,
                    appVersionViewModel = appVersionViewModel,
                    openLegalUrl = onUrl,
                    cardsUnlockedInSession = cardsUnlockedInSession
                )
            }
            route(this, it)
            // The screen turned off while the main screen was showing: nothing of it shows until
            // the app is started again.
            if (shouldShowBlackScreen.value) {
                // Emitted after the main route's content in the same destination while the flag is
                // set, until ON_STOP lowers it.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black))
            }
        }
        // Deep link route for NFC; the add-card screen stands behind the cards' maintenance gate.
        composable(
            route = "add_card",
            deepLinks = listOf(navDeepLink { action = NfcAdapter.ACTION_TECH_DISCOVERED })
        ) {
            // Reached through NavDeepLinkRequest(intent): an intent whose action is
            // ACTION_TECH_DISCOVERED matches this deep link.
            AddCardDestination(navController)
        }
    } }

    NavHost(
        navController = navController,
        startDestination = start,
        builder = graphContent
    )
}

/**
 * Where the app opens: the entry screen for a new user, the main screen for a signed-in user or a
 * saved guest.
 */
fun startDestination(context: Context): String =
    if (FirebaseAuth.getInstance().currentUser == null && !isGuestLoginSaved(context)) "entry" else "main"

/**
 * A different preferences file from the "app_settings" file opened at the top of MetroNavHost;
 * only the guest flag is kept here.
 */
private const val PREFS_NAME = "metroapp_prefs"
private const val GUEST_LOGIN_KEY = "guest_login"

fun saveGuestLogin(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // isGuestLoginSaved sees true right after this call.
    prefs.edit().putBoolean(GUEST_LOGIN_KEY, true).apply()
}

fun isGuestLoginSaved(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // False both when the flag was never written and after clearGuestLogin removed it.
    return prefs.getBoolean(GUEST_LOGIN_KEY, false)
}

fun clearGuestLogin(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Removes the key rather than storing false; either way isGuestLoginSaved returns false.
    prefs.edit().remove(GUEST_LOGIN_KEY).apply()
}

// Вспомогательная функция для HMAC-SHA256 (Kotlin)
private fun hmacSha256Hex(key: String, data: String): String {
    return try {
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        // String.toByteArray() in Kotlin encodes as UTF-8 for both key and data.
        val secretKey = javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA256")
        mac.init(secretKey)
        val raw = mac.doFinal(data.toByteArray())
        // Each byte becomes two lowercase hex digits, negative bytes included, so the 32-byte
        // digest gives a 64-character string.
        raw.joinToString("") { b -> "%02x".format(b) }
    } catch (e: Exception) {
        "fallback_" + data.hashCode()
    }
}

// Получает профиль Яндекса по access token и входит в Firebase Auth
suspend fun handleYandexTokenAndFirebaseSignIn(
    accessToken: String,
    appContext: Context,
    setIsYandexUser: (Boolean) -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // The whole body runs on the IO dispatcher because execute() blocks; onError and
    // setIsYandexUser are therefore called from an IO thread, and only onSuccess is switched to
    // Main.
    withContext(Dispatchers.IO) {
        try {
            // Получаем профиль пользователя через инфо API
            val infoUrl = System.getProperty("metroapp.url.yandexInfo") ?: "https://login.yandex.ru/info?format=json"
            val infoReq = Request.Builder()
                .url(infoUrl)
                .addHeader("Authorization", "OAuth $accessToken")
                .build()
            // use closes the response on every exit, including the early return@withContext calls,
            // which leave the whole function.
            val infoResp = OkHttpClient().newCall(infoReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    onError("Yandex info HTTP ${resp.code}")
                    return@withContext
                }
                val body = resp.body?.string() ?: run {
                    onError("Empty response from Yandex")
                    return@withContext
                }
                // A body that is not a JSON object throws here and ends in the outer catch.
                JSONObject(body)
            }

            // Извлекаем email, id и имя
            val email = if (infoResp.has("default_email")) infoResp.optString("default_email") else if (infoResp.has("emails")) infoResp.optJSONArray("emails")?.optString(0) ?: "" else infoResp.optString("email", "")
            val yandexId = infoResp.optString("id", "")
            val firstName = infoResp.optString("first_name", "")
            // Both values are required, since the email is the Firebase login and the id seeds the
            // password.
            if (email.isBlank() || yandexId.isBlank()) {
                onError("Не удалось получить email или id от Яндекса")
                return@withContext
            }

            // Генерируем пароль для Firebase Auth
            val salt = "HMAC_SALT_PLACEHOLDER"
            // Derived only from the Yandex id, so the same account produces the same password on
            // every sign-in, which the fallback sign-in below depends on.
            val password = "ya_" + hmacSha256Hex(salt, yandexId)
            val firebasePassword = if (password.length < 6) password + "0000" else password

            // Firebase Auth: создаём или логиним пользователя
            val auth = FirebaseAuth.getInstance()
            var firebaseUid: String? = null
            try {
                // Creation is tried first; any failure, such as the email already being
                // registered, falls through to signing in with the same password.
                val result = auth.createUserWithEmailAndPassword(email, firebasePassword).await()
                firebaseUid = result.user?.uid
                setIsYandexUser(true)
            } catch (_: Exception) {
                try {
                    val result = auth.signInWithEmailAndPassword(email, firebasePassword).await()
                    // A null user leaves firebaseUid null, which the check after this block
                    // reports as an error.
                    if (result.user != null) firebaseUid = result.user?.uid
                    setIsYandexUser(true)
                } catch (e: Exception) {
                    onError("Firebase auth error: ${e.localizedMessage ?: e.toString()}")
                    return@withContext
                }
            }

            val uid = firebaseUid ?: run {
                onError("Не удалось получить uid пользователя после auth")
                return@withContext
            }

            try {
                // Если есть имя — сохраняем в Firestore
                if (firstName.isNotBlank()) {
                    val db = FirebaseFirestore.getInstance()
                    val userDoc = db.collection("users").document(uid)
                    // set without merge replaces the whole users document with just the name
                    // field.
                    userDoc.set(mapOf("name" to firstName)).await()
                }

                // Вызываем onSuccess в главном потоке
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (e: Exception) {
                // By this point the Firebase sign-in has already succeeded, so the user stays
                // signed in even though onError is reported.
                onError("Ошибка сохранения имени: ${e.localizedMessage ?: e.toString()}")
            }
        } catch (e: Exception) {
            // Catches what the inner steps do not, such as network failures from execute() and
            // malformed JSON.
            onError(e.localizedMessage ?: e.toString())
        }
    }
}
