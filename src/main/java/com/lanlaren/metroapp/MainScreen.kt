/*
 * Builds the main four-tab shell: a Scaffold with an ad and maintenance banner on top, a
 * navigation bar below, and a tab body in which each tab is composed on its first visit and then
 * kept alive. Inactive tabs are shrunk to zero size instead of being removed. The nav bar callback
 * writes selectedTab and initializedTabs, and those two values decide which tab bodies exist and
 * which one is visible. Alongside this run several effects: a backfill for signed-in users,
 * marking notifications seen on the news tab, an update dialog held back for ten seconds, and an
 * in-app review that waits until no update dialog or PIN lock is on screen.
 */
package com.lanlaren.metroapp

import android.app.Activity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay
import ru.rustore.sdk.review.model.ReviewInfo

/**
 * The caller owns isCardsUnlockedInSession; LockScreen reports success through onCardsUnlocked,
 * which is expected to flip that flag so the lock disappears.
 */
@Composable
fun MainScreen(
    navController: NavHostController,
    initialTab: Int,
    alertViewModel: AlertViewModel,
    alertsViewModel: AlertsViewModel,
    linesViewModel: LinesViewModel,
    newsViewModel: NewsViewModel,
    notificationBadgeViewModel: NotificationBadgeViewModel,
    appVersionViewModel: AppVersionViewModel,
    onPrivacyClick: () -> Unit,
    onAboutClick: () -> Unit,
    onAgreementClick: () -> Unit,
    isCardsUnlockedInSession: Boolean,
    onCardsUnlocked: () -> Unit,
) {
    // Saveable, so the chosen tab survives recreation; initialTab only seeds the very first
    // composition.
    var selectedTab by rememberSaveable { mutableStateOf(initialTab) }
    // Plain remember, so after recreation only the restored tab counts as initialized, and other
    // tabs are composed again only when revisited.
    var initializedTabs by remember { mutableStateOf(setOf(selectedTab)) }
    val context = LocalContext.current
    val tutorialState = remember { TutorialState() }
    var showTutorialCompletedDialog by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Both pixel values are written from the Scaffold content padding during composition and read
    // by TutorialOverlay to position itself between the bars.
    var adBarBottomPx by remember { mutableFloatStateOf(0f) }
    var navBarHeightPx by remember { mutableFloatStateOf(0f) }
    // Mode 0 is private access; the flag is read on each recomposition rather than observed, so a
    // change takes effect only when this screen next recomposes.
    val isPinEnabled = context.getSharedPreferences("app_settings", 0).getBoolean("use_pin", false)
    val updateInfo by appVersionViewModel.updateRequired.collectAsState()
    val unreadCount by notificationBadgeViewModel.unreadCount.collectAsState()

    // Podorozhnik sync backfill — only when signed in
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // uid is read at composition and not observed, so the backfill reruns only when a
    // recomposition sees a different uid, for example null becoming a signed-in id.
    LaunchedEffect(uid) {
        if (uid != null) {
            PodorozhnikSync.launchBackfill(context)
        }
    }

    // Also fires on first composition when initialTab is 2, so opening straight into news clears
    // the badge.
    LaunchedEffect(selectedTab) {
        if (selectedTab == 2) {
            notificationBadgeViewModel.markAllSeen()
        }
    }

    val navBarColor by animateColorAsState(MaterialTheme.colorScheme.surfaceContainer)
    val navBarContentColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)

    val updateRequired = updateInfo
    var canShowUpdateDialog by remember { mutableStateOf(false) }
    var updateDialogDismissed by rememberSaveable { mutableStateOf(false) }

    // Runs once per entry into composition; every path that shows the update dialog or the review
    // waits for this flag.
    LaunchedEffect(Unit) {
        delay(10_000L)
        canShowUpdateDialog = true
    }

    // Example: if update info arrives after 3 s, the dialog appears at 10 s. The dismissal is
    // saveable, so rotating after dismissing does not bring it back, although the 10 s delay
    // restarts.
    if (canShowUpdateDialog && !updateDialogDismissed && updateRequired != null) {
        UpdateAppDialog(appVerInfo = updateRequired) { updateDialogDismissed = true }
    }

    // Determine if foreground modals are currently active (PIN lock or update dialog)
    val isUpdateDialogShown = canShowUpdateDialog && !updateDialogDismissed && updateRequired != null
    // The PIN lock only covers the cards tab; the other tabs stay reachable while it is locked.
    val isLockShown = isPinEnabled && !isCardsUnlockedInSession && selectedTab == 1
    // The review is launched only when this is true, so it never stacks on top of the lock or the
    // update dialog.
    val isForegroundClearOfDialogs = !isUpdateDialogShown && !isLockShown

    // ── In-App Review Orchestrator (Deferred Request) ──
    var reviewRequested by remember { mutableStateOf(false) }
    var pendingReviewInfo by remember { mutableStateOf<ReviewInfo?>(null) }

    // The callback stores the ReviewInfo instead of showing it, so the launch can wait for the
    // conditions checked below.
    LaunchedEffect(Unit) {
        if (!reviewRequested && ReviewManager.shouldRequestReview(context)) {
            reviewRequested = true
            ReviewManager.requestReview(context) { info ->
                pendingReviewInfo = info
            }
        }
    }

    // Launches the in-app review UI once all dialogs are resolved
    LaunchedEffect(pendingReviewInfo, canShowUpdateDialog, isForegroundClearOfDialogs) {
        // canShowUpdateDialog is part of the check, so the review waits out the same 10 s even
        // when no update is required. Example: info arrives at 2 s while on the locked cards tab;
        // the review launches only after 10 s and once the user unlocks or leaves that tab.
        if (pendingReviewInfo != null && canShowUpdateDialog && isForegroundClearOfDialogs) {
            // If the context is not an Activity, the info stays pending and nothing is launched.
            val activity = context as? Activity
            if (activity != null) {
                val info = pendingReviewInfo!!
                // Clearing the value before the launch changes an effect key; the rerun then sees
                // null and does not launch a second time.
                pendingReviewInfo = null // Reset state before launching
                ReviewManager.launchReview(activity, info) {
                }
            }
        }
    }

    // Ad and maintenance state
    val adViewModel: AdViewModel = hiltViewModel()
    val maintenanceViewModel: MaintenanceViewModel = hiltViewModel()
    val maintenance by maintenanceViewModel.config.collectAsState()

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                GlobalAdBar(
                    adViewModel = adViewModel,
                    alertViewModel = alertViewModel,
                    maintenanceText = maintenance?.bannerText,
                )
            },
            bottomBar = {
                NavigationBar(
                    containerColor = navBarColor,
                    contentColor = navBarContentColor
                ) {
                    MainScreenNavBarContent(
                        tutorialState = tutorialState,
                        selectedTab = selectedTab,
                        navBarContentColor = navBarContentColor,
                        unreadCount = unreadCount,
                        onTabSelected = { tab ->
                            selectedTab = tab
                            initializedTabs = initializedTabs + tab
                        },
                        onTutorialCompleted = { showTutorialCompletedDialog = true },
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { padding ->
            adBarBottomPx = with(density) { padding.calculateTopPadding().toPx() }
            // Top and bottom padding are the heights of the ad bar and the nav bar, converted to
            // pixels.
            navBarHeightPx = with(density) { padding.calculateBottomPadding().toPx() }

            Box(modifier = Modifier.padding(padding)) {
                // ViewModels & Repositories
                val transportCardsViewModel: TransportCardsViewModel = hiltViewModel()
                // Created once and shared with the map tab for as long as this Box stays composed.
                val repository = remember { MetroRepository(context) }

                // Opened tabs stay composed; inactive ones are shrunk to zero size
                Box(modifier = Modifier.fillMaxSize()) {
                    // Tab 1 - Map
                    Box(modifier = if (selectedTab == 0) Modifier.fillMaxSize() else Modifier.height(0.dp).width(0.dp).clipToBounds()) {
                        // The wrapping Box is always composed, and the screen inside appears after
                        // the first visit; from then on it keeps its state while zero-sized.
                        if (initializedTabs.contains(0)) {
                            MetroMapScreen(repository = repository, navController = navController, tutorialState = tutorialState)
                        }
                        // Drawn after the tab content, so a blocked section is covered even before
                        // the tab is first visited.
                        MaintenanceOverlayIfBlocked(AppSection.MAP, maintenance)
                    }

                    // Tab 2 - Transport cards
                    Box(modifier = if (selectedTab == 1) Modifier.fillMaxSize() else Modifier.height(0.dp).width(0.dp).clipToBounds()) {
                        if (initializedTabs.contains(1)) {
                            TransportCardsScreen(
                                viewModel = transportCardsViewModel,
                                onPayRide = {},
                                onAddCard = { navController.navigate("add_card") },
                                tutorialState = tutorialState
                            )
                        }
                        // Placed after the cards content inside the same Box, so the lock draws
                        // above it.
                        if (isLockShown) {
                            LockScreen(onUnlocked = onCardsUnlocked)
                        }
                        MaintenanceOverlayIfBlocked(AppSection.TRANSPORT_CARDS, maintenance)
                    }

                    // Tab 3 - News & Alerts
                    Box(modifier = if (selectedTab == 2) Modifier.fillMaxSize() else Modifier.height(0.dp).width(0.dp).clipToBounds()) {
                        if (initializedTabs.contains(2)) {
                            // The last argument tells the screen whether it is currently visible,
                            // since it stays composed while hidden.
                            ConnectedButtonsScreen(alertsViewModel, linesViewModel, newsViewModel, notificationBadgeViewModel, selectedTab == 2)
                        }
                        MaintenanceOverlayIfBlocked(AppSection.NEWS, maintenance)
                    }

                    // Tab 4 - Settings
                    Box(modifier = if (selectedTab == 3) Modifier.fillMaxSize() else Modifier.height(0.dp).width(0.dp).clipToBounds()) {
                        if (initializedTabs.contains(3)) {
                            SettingsScreen(navController, onPrivacyClick, onAgreementClick, onAboutClick)
                        }
                    }
                }
            }
        }

        // Drawn after the Scaffold in the outer Box, so it sits above both bars and every tab.
        TutorialOverlay(tutorialState, adBarBottomPx, navBarHeightPx)
        // Results of feedback sent in the background, over everything while the app is in front.
        FeedbackSnackbarHost()
    }

    // Set by the nav bar content when the tutorial finishes; both buttons and outside dismissal
    // clear it.
    if (showTutorialCompletedDialog) {
        AlertDialog(
            onDismissRequest = { showTutorialCompletedDialog = false },
            confirmButton = {
                Button(onClick = { showTutorialCompletedDialog = false }) {
                    Text("OK")
                }
            },
            title = { Text("Tutorial completed") },
        )
    }
}
