/*
 * Hosts the app's Compose UI and routes incoming intents. onCreate starts the global managers and
 * syncs the metro notification topic with the saved toggle. It then checks the launch intent for
 * an OAuth redirect and an NFC tag, polls maintenance while started, and sets the content.
 * onNewIntent runs the same two checks on later intents. The isIntentionalRecreate flag skips the
 * OAuth check after a self-triggered recreate. Results reach the UI through pendingOAuthUri and
 * nfcIntentFlow.
 */
package com.lanlaren.metroapp

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import com.google.firebase.FirebaseApp
import com.lanlaren.metroapp.ui.theme.MetroAppTheme
import com.yandex.mobile.ads.common.MobileAds
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

fun getFcmToken() {
}

@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * While true, the OAuth check is skipped. onNewIntent clears it after handling one intent.
     */
    private var isIntentionalRecreate = false

    @Inject
    lateinit var maintenanceRepository: MaintenanceRepository
    @Inject
    lateinit var metroApiRepository: MetroApiRepository
    /**
     * Compose state, so UI reading it recomposes when a valid redirect URI is stored.
     */
    internal var pendingOAuthUri: Uri? by mutableStateOf(null)

    internal val alertViewModel: AlertViewModel by viewModels()
    internal val alertsViewModel: AlertsViewModel by viewModels()
    internal val linesViewModel: LinesViewModel by viewModels { LinesViewModelFactory(application) }
    internal val newsViewModel: NewsViewModel by viewModels { NewsViewModelFactory(application) }
    internal val notificationBadgeViewModel: NotificationBadgeViewModel by viewModels()
    internal val appVersionViewModel: AppVersionViewModel by viewModels()
    /**
     * Has no replay or buffer. An intent emitted while nothing collects, such as from onCreate
     * before the UI subscribes, is dropped.
     */
    val nfcIntentFlow = MutableSharedFlow<Intent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseApp.initializeApp(this)
        ThemeManager.init(this)
        AppearanceManager.initTranslateNames(this)
        AppearanceManager.initDynamicColors(this)
        initializeLanguage(this)
        getFcmToken()

        // Reconciles the topic subscription on every creation. A missing preference counts as
        // false, so an existing subscription is removed.
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val isEnabled = prefs.getBoolean("notif_metro", false)
        if (isEnabled && !AppNotificationManager.isSubscribedToMetroTopic(this)) {
            AppNotificationManager.subscribeToMetroTopic(this)
        } else if (!isEnabled && AppNotificationManager.isSubscribedToMetroTopic(this)) {
            AppNotificationManager.unsubscribeFromMetroTopic(this)
        }

        val skipOAuth = intent?.getBooleanExtra(EXTRA_SKIP_OAUTH, false) ?: false
        val recreateRequested = intent?.getBooleanExtra(EXTRA_INTENTIONAL_RECREATE, false) ?: false

        if (recreateRequested) {
            isIntentionalRecreate = true
        }

        // Only a fresh start parses OAuth. A non-null savedInstanceState means a restore, so the
        // same redirect intent is not consumed twice.
        if (savedInstanceState == null && !isIntentionalRecreate && !skipOAuth) {
            handleOAuthIntent(intent)
        }

        intent?.let { handleNfcIntent(it) }

        MobileAds.initialize(this) { }

        // repeatOnLifecycle cancels polling when the activity stops and restarts it on each start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                maintenanceRepository.pollWhileActive()
            }
        }

        setContent {
            val themeMode by ThemeManager.themeMode.collectAsState()

            val navController = rememberNavController()

            MetroAppTheme(themeMode = themeMode) {
                MainContent(this@MainActivity, navController)
            }

            // Keyed on Unit, so startup navigation runs once when this composition is entered, not
            // on recompositions.
            LaunchedEffect(Unit) {
                handleStartupNavigation(this@MainActivity, navController)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        appVersionViewModel.checkAppVersion()
        metroApiRepository.start()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)

        val skipOAuth = intent.getBooleanExtra(EXTRA_SKIP_OAUTH, false)

        if (!isIntentionalRecreate && !skipOAuth) {
            handleOAuthIntent(intent)
        }

        // Cleared here so only the first intent after a recreate skips OAuth handling.
        isIntentionalRecreate = false
        handleNfcIntent(intent) // Вызываем обработчик NFC
    }

    private fun handleNfcIntent(intent: Intent) {
        val action = intent.action
        // Only tag-technology discoveries are forwarded; any other action is ignored.
        if (action == NfcAdapter.ACTION_TECH_DISCOVERED) {
            lifecycleScope.launch {
                nfcIntentFlow.emit(intent)
            }
        }
    }

    private fun handleOAuthIntent(intent: Intent?) {
        Log.d("MainActivity", "handleOAuthIntent called")
        Log.d("MainActivity", "Intent action: ${intent?.action}")
        // The redirect URI may carry the OAuth token, so only its presence is logged
        Log.d("MainActivity", "Intent data present: ${intent?.data != null}")

        intent?.let {
            if (it.action == Intent.ACTION_VIEW) {
                val uri = it.data
                if (uri != null) {
                    Log.d("MainActivity", "URI scheme: ${uri.scheme}, host: ${uri.host}")
                    if (uri.scheme == "metroapp" && uri.host == "yandex.auth") {
                        Log.d("MainActivity", "✅ Valid OAuth URI detected!")
                        pendingOAuthUri = uri
                        return
                    } else {
                        Log.w("MainActivity", "❌ Invalid OAuth URI")
                    }
                }
            }
        }
    }

    fun recreateForLanguageChange() {
        // Set before recreate() so the flag is raised before the activity is rebuilt.
        isIntentionalRecreate = true
        recreate()
    }
}
