/*
 * Shows the add-card screen, and closing it reopens main with tab argument 1.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

class AddCardRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke() {
        val navigateToMain = remember(navController) {
            {
                navController.navigate("main?tab=1") {
                    // The inclusive pop removes the old main entry and everything above it, so one
                    // fresh main remains.
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        AddCardScreen(onClose = navigateToMain)
    }
}
