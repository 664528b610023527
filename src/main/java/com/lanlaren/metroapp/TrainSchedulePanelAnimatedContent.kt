package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the panel's settings so its composable content can be handed over as one object and
 * invoked with an AnimatedVisibilityScope.
 */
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
            // The inner panel receives the same offsets again besides their use here.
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
