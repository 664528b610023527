/*
 * Renders the about screen as a navigation destination whose back action pops the shared
 * controller's back stack.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AboutRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the controller, so the same lambda survives recomposition.
        val popBack = remember<() -> Unit>(navController) {
            {
                navController.popBackStack()
            }
        }

        AboutScreen(popBack)
    }
}
