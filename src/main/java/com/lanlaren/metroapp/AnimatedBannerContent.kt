/*
 * Renders the full-width, fixed-height banner shown inside an animated visibility scope, picking
 * one of three contents: a maintenance notice, the current alert message, or the ad bar. The
 * background turns to the error container color whenever a notice or alert is present and stays
 * the surface container color for ads. Outward bottom corners in the notch color are drawn over
 * the content along the bottom edge.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class AnimatedBannerContent(
    private val maintenanceBannerText: String?,
    private val bannerMessage: State<MetroMessage?>,
    private val alertViewModel: AlertViewModel,
    private val adViewModel: AdViewModel,
    private val notchColor: Color
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // Reading the State's value during composition subscribes this composable, so setting or
        // clearing the message recomposes the banner.
        val currentBannerMessage = bannerMessage.value
        // The color test matches the branches below: for example, null maintenance text with a
        // message present still gives errorContainer, and only the ad case gets surfaceContainer.
        val shouldUseErrorContainer = maintenanceBannerText != null || currentBannerMessage != null
        val bannerBackgroundColor = if (shouldUseErrorContainer) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainer
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AdBarHeight)
                .background(bannerBackgroundColor),
            contentAlignment = Alignment.TopStart
        ) {
            // Maintenance notice takes priority over alerts, alerts over ads
            if (maintenanceBannerText != null) {
                MaintenanceBannerContent(message = maintenanceBannerText)
            } else if (currentBannerMessage != null) {
                // Closing only calls the alert view model; this class keeps no dismissal state of
                // its own.
                AlertBarContent(
                    message = currentBannerMessage,
                    onClose = { alertViewModel.dismissBanner() }
                )
            } else {
                AdBarContent(adViewModel)
            }

            // Declared after the content so it is drawn on top of it in the Box; its height reuses
            // the corner radius.
            OutwardBottomCorners(
                modifier = Modifier.align(Alignment.BottomStart),
                height = AdBarCornerRadius,
                color = notchColor
            )
        }
    }
}
