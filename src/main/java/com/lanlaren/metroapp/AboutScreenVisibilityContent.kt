/*
 * Wraps the about screen body in an animated show and hide transition and passes every held
 * dependency on to AboutScreenBody unchanged. The visibility flag is a plain Boolean fixed when
 * the object is built, so showing or hiding the screen means building a new instance with the new
 * value. The MutableState fields are passed as references, so the body shares the same state
 * objects as the caller.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseUser

internal class AboutScreenVisibilityContent(
    private val visible: Boolean,
    private val context: Context,
    private val adViewModel: AdViewModel,
    private val currentUser: FirebaseUser?,
    private val onClose: () -> Unit,
    private val fetchedVersion: MutableState<String>,
    private val fetchedUpdateDate: MutableState<String>,
    private val showSupportMeDialog: MutableState<Boolean>,
    private val fetchedRustoreUrl: MutableState<String>,
    private val fetchedCopyright: MutableState<String>,
    private val adsEnabled: State<Boolean>,
    private val userEmail: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        AnimatedVisibility(
    visible = visible,
    enter = fadeIn(animationSpec = tween(220), initialAlpha = 0f) +
            slideInVertically(
                animationSpec = tween(260),
                initialOffsetY = { it / 8 }
            ),
    exit = fadeOut(animationSpec = tween(180), targetAlpha = 0f) +
            slideOutVertically(
                animationSpec = tween(200),
                targetOffsetY = { it / 8 }
            )
) {
    AboutScreenBody(
        context = context,
        adViewModel = adViewModel,
        currentUser = currentUser,
        onClose = onClose,
        fetchedVersion = fetchedVersion,
        fetchedUpdateDate = fetchedUpdateDate,
        showSupportMeDialog = showSupportMeDialog,
        fetchedRustoreUrl = fetchedRustoreUrl,
        fetchedCopyright = fetchedCopyright,
        adsEnabled = adsEnabled,
        userEmail = userEmail
    )
}
    }
}
