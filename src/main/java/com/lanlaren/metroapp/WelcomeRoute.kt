/*
 * Shows the welcome screen, where next and skip both run the same callback that opens main.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class WelcomeRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val openMain = remember(navController) {
            {
                navController.navigate("main") {
                    // The inclusive pop clears the nickname entry and anything above it, so back
                    // from main cannot return to onboarding.
                    popUpTo("nickname") { inclusive = true }
                }
            }
        }

        WelcomeScreen(
            onNext = openMain,
            onSkip = openMain
        )
    }
}
