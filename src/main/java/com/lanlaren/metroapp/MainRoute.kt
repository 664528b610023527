/*
 * Hosts the main screen and passes it the shared view models, a starting tab from the back-stack
 * arguments, and whether cards were unlocked this session. That flag is a MutableState held
 * outside this class. The screen reports unlocking through a callback that sets it true, and
 * because its value is read during composition, any later write recomposes this route. Legal links
 * go through the injected opener, while about pushes a new destination without popping.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MainRoute(
    private val navController: NavHostController,
    private val alertViewModel: AlertViewModel,
    private val alertsViewModel: AlertsViewModel,
    private val linesViewModel: LinesViewModel,
    private val newsViewModel: NewsViewModel,
    private val notificationBadgeViewModel: NotificationBadgeViewModel,
    private val appVersionViewModel: AppVersionViewModel,
    private val openLegalUrl: (String) -> Unit,
    private val cardsUnlockedInSession: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments or a missing tab key give 0, while main?tab=1 from add-card yields 1.
        val tab = backStackEntry.arguments?.getInt("tab") ?: 0
        val hasUnlockedCardsInSession = cardsUnlockedInSession.value

        val onPrivacy = remember(openLegalUrl) {
            {
                openLegalUrl("https://metroapp.example/privacy")
            }
        }

        val onAbout = remember(navController) {
            {
                navController.navigate("about")
            }
        }

        val onAgreement = remember(openLegalUrl) {
            {
                openLegalUrl("https://metroapp.example/agreement")
            }
        }

        // No key is needed because the captured state object is a constructor field fixed for this
        // instance.
        val onUnlock = remember {
            {
                cardsUnlockedInSession.value = true
            }
        }

        MainScreen(
            navController = navController,
            initialTab = tab,
            alertViewModel = alertViewModel,
            alertsViewModel = alertsViewModel,
            linesViewModel = linesViewModel,
            newsViewModel = newsViewModel,
            notificationBadgeViewModel = notificationBadgeViewModel,
            appVersionViewModel = appVersionViewModel,
            onPrivacyClick = onPrivacy,
            onAboutClick = onAbout,
            onAgreementClick = onAgreement,
            isCardsUnlockedInSession = hasUnlockedCardsInSession,
            onCardsUnlocked = onUnlock
        )
    }
}
