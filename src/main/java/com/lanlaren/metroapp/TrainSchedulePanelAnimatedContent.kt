/*
 * Shows a station's train schedule as a rounded panel anchored to the bottom centre of a
 * full-screen box, sliding in and fading in while visibleState is true. While the panel is shown,
 * a transparent full-screen layer behind it catches taps: it sets visibleState to false, which
 * starts the 150 ms exit, and launches the dismiss call in a remembered coroutine scope. The panel
 * content is built by a helper class whose invoke wraps TrainSchedulePanelInner in a Surface. That
 * scope, visibleState and onDismiss are all handed down to the inner panel.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The train schedule panel of a station: it slides up from the bottom of the screen (the caller
 * puts it over its content, filling the screen) while [visibleState] is true; a tap beside it closes
 * it like its close button. [onDismiss] follows once it has slid away.
 */
@Composable
fun TrainSchedulePanel(
    stationName: String,
    stationHints: StationHints,
    visibleState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    navBarPadding: Float = 0f,
    extraBottomOffset: Float = 0f,
) {
    val scope = rememberCoroutineScope()
    // Caps the panel at 70% of the screen height, so an 800 dp tall screen gives a 560 dp limit.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.7f).dp
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The tap layer exists only while visibleState is true, so it disappears as soon as the
        // exit starts and taps during the slide-out reach the content underneath.
        if (visibleState.value) {
            Box(
                modifier = Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null
                ) {
                    // Clearing the state first starts the exit animation and removes this layer
                    // before the dismiss call is launched.
                    visibleState.value = false
                    scope.launch { trainSchedulePanelDismissDeepNested(onDismiss) }
                }
            )
        }
        // The lambdas return the full height, so the panel slides from exactly its own height
        // below its resting place. Entry uses the default timing, and exit is shortened to 150 ms.
        AnimatedVisibility(
            visible = visibleState.value,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically(tween(150)) { it } + fadeOut(tween(150))
        ) {
            // A new holder is built on each recomposition and invoked with this
            // AnimatedVisibilityScope. The 0.96 value is the panel's width fraction.
            TrainSchedulePanelAnimatedContent(
                0.96f, navBarPadding, extraBottomOffset, maxHeight, stationName, stationHints, scope, onDismiss, visibleState
            )(this)
        }
    }
}

private class TrainSchedulePanelAnimatedContent(
    private val widthFraction: Float,
    private val navBarPadding: Float,
    private val extraBottomOffset: Float,
    private val finalMaxHeight: Dp,
    private val stationName: String,
    private val stationHints: StationHints,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val visibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The bottom padding is the sum of both offsets, so 24 plus 16 gives 40 dp. The height cap
        // applies after that padding.
        Surface(
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .padding(
                    bottom = (navBarPadding + extraBottomOffset).dp,
                )
                .heightIn(max = finalMaxHeight),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
        ) {
            TrainSchedulePanelInner(
                stationName = stationName,
                navBarPadding = navBarPadding,
                extraBottomOffset = extraBottomOffset,
                stationHints = stationHints,
                scope = scope,
                onDismiss = onDismiss,
                visibleState = visibleState,
            )
        }
    }
}
