package com.lanlaren.metroapp

import android.nfc.NfcAdapter
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

/**
 * The activity's content: the app's one navigation graph ([MetroNavHost]) with the activity's view
 * models, its pending Yandex redirect and its NFC intents.
 */
@Composable
fun MainContent(activity: MainActivity, navController: NavHostController = rememberNavController()) {
    MetroNavHost(
        alertViewModel = activity.alertViewModel,
        alertsViewModel = activity.alertsViewModel,
        linesViewModel = activity.linesViewModel,
        newsViewModel = activity.newsViewModel,
        notificationBadgeViewModel = activity.notificationBadgeViewModel,
        appVersionViewModel = activity.appVersionViewModel,
        savedIntentData = activity.pendingOAuthUri,
        navController = navController,
        nfcIntents = activity.nfcIntentFlow,
    )
}

/**
 * Runs once when the activity's content is first composed, after the graph has opened on its start
 * destination ([startDestination]). It brings the screen in line with the activity's state: a tag
 * that launched the app opens the add-card screen (unless navigation already followed the deep
 * link), a user found signed in (or a saved guest) on the entry screen goes on to the main screen,
 * and one found neither on the main screen goes back to the entry screen.
 */
suspend fun handleStartupNavigation(activity: MainActivity, navController: NavHostController) {
    val current = navController.currentDestination?.route ?: return
    if (activity.intent?.action == NfcAdapter.ACTION_TECH_DISCOVERED) {
        if (current != "add_card") navController.navigate("add_card")
        return
    }
    val target = startDestination(activity)
    if (current == "entry" && target == "main") {
        navController.navigate("main") { popUpTo("entry") { inclusive = true } }
    } else if (current.startsWith("main") && target == "entry") {
        navController.navigate("entry") { popUpTo(0) { inclusive = true } }
    }
}
