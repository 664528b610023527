/*
 * Binds the authentication screen's callbacks to navigation and to the stored guest-login flag.
 * Registration goes to nickname, while login and skip go to main, and each of these three pops
 * entry inclusively. Every callback except privacy first sets or clears the guest flag, so the
 * flag follows the latest choice, and only skip sets it. The two external sign-in callbacks clear
 * the flag and then hand off to their injected starters without navigating here.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AuthRoute(
    private val context: Context,
    private val navController: NavHostController,
    private val startYandexAuth: () -> Unit,
    private val startGoogleAuth: () -> Unit,
    private val openLegalUrl: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onNickname = remember(context, navController) {
            {
                clearGuestLogin(context)
                navController.navigate("nickname") {
                    // Because the pop includes entry itself, back from nickname cannot return to
                    // this sign-in screen.
                    popUpTo("entry") { inclusive = true }
                }
            }
        }

        val goToMain = remember(context, navController) {
            {
                clearGuestLogin(context)
                navController.navigate("main") {
                    popUpTo("entry") { inclusive = true }
                }
            }
        }

        val onGuest = remember(context, navController) {
            {
                saveGuestLogin(context)
                navController.navigate("main") {
                    popUpTo("entry") { inclusive = true }
                }
            }
        }

        // Keyed on the injected starter, so a new callback from the caller replaces the remembered
        // lambda.
        val onYandex = remember(context, startYandexAuth) {
            {
                clearGuestLogin(context)
                startYandexAuth()
            }
        }

        val onGoogle = remember(context, startGoogleAuth) {
            {
                clearGuestLogin(context)
                startGoogleAuth()
            }
        }

        val onPrivacy = remember(openLegalUrl) {
            {
                openLegalUrl("https://metroapp.example/privacy")
            }
        }

        AuthScreen(
            onRegisterSuccess = onNickname,
            onLoginSuccess = goToMain,
            onSkip = onGuest,
            onYandexClick = onYandex,
            onGoogleClick = onGoogle,
            onPrivacyClick = onPrivacy
        )
    }
}
