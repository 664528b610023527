/*
 * Shows feedback messages one at a time as an animated card near the bottom of the screen.
 * Messages collected from FeedbackSnackbarController.messages are queued in `pending`. One is
 * moved into `current` whenever nothing is showing. `current` is cleared by a length-based timer
 * or by a tap, and clearing it lets the promotion effect pick the next queued message.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The display time is text length times MS_PER_CHAR plus MIN_DURATION_MS, capped at
 * MAX_DURATION_MS. For example, 50 characters give 2000 + 3500 = 5500 ms, and 150 characters give
 * 9500 ms, which is capped to 8000.
 */
private const val MIN_DURATION_MS: Long = 3500L
private const val MAX_DURATION_MS: Long = 8000L
private const val MS_PER_CHAR: Long = 40L
/**
 * The bottom padding adds up to 92dp above the navigation-bar inset, so the card sits clear of the
 * bottom navigation.
 */
private val BOTTOM_NAV_CLEARANCE = 80.dp
private val SNACKBAR_MARGIN = 12.dp

/**
 * Host that shows one snackbar at a time. If a new message arrives while another
 * is visible, it waits in queue and appears after the current one is dismissed.
 */
@Composable
fun FeedbackSnackbarHost() {
    // This is a snapshot-state list used as a FIFO queue, so adding or removing an item changes
    // `pending.size` and re-runs the promotion effect.
    val pending = remember { mutableStateListOf<FeedbackSnackbarController.Message>() }
    var current by remember { mutableStateOf<FeedbackSnackbarController.Message?>(null) }

    // Collect messages from the global controller and enqueue them.
    LaunchedEffect(Unit) {
        // Collection is keyed on Unit, so it starts once and runs for as long as the host stays in
        // composition.
        FeedbackSnackbarController.messages.collect { message ->
            pending += message
        }
    }

    // When nothing is being displayed, promote the next pending message.
    LaunchedEffect(pending.size, current) {
        // Taking index 0 keeps messages in arrival order, and a message is promoted only while
        // nothing is displayed.
        if (current == null && pending.isNotEmpty()) {
            current = pending.removeAt(0)
        }
    }

    // A stable local copy of `current` lets the code below smart-cast it and capture it in
    // lambdas.
    val message = current

    // Auto-dismiss logic: calculate a duration based on text length and clamp it to a range
    // so that short messages stay visible a bit and long ones don't linger forever.
    LaunchedEffect(message?.id) {
        if (message == null) return@LaunchedEffect
        val textDuration =
            (message.text.length * MS_PER_CHAR + MIN_DURATION_MS)
                .coerceAtMost(MAX_DURATION_MS)
        delay(textDuration)

        // The check clears `current` only if the same message is still shown, so it never hides a
        // newer one.
        if (current?.id == message.id) {
            current = null
        }
    }

    val rootPadding = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.navigationBars)

    Box(
        modifier = rootPadding
            .padding(horizontal = SNACKBAR_MARGIN)
            .padding(bottom = BOTTOM_NAV_CLEARANCE + SNACKBAR_MARGIN)
    ) {
        AnimatedVisibility(
            visible = message != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 220),
                initialOffsetY = { fullHeight -> fullHeight },
            ) + fadeIn(animationSpec = tween(durationMillis = 220)),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 180),
                targetOffsetY = { fullHeight -> fullHeight },
            ) + fadeOut(animationSpec = tween(durationMillis = 180)),
        ) {
            if (message != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Allow manual dismiss on tap.
                            if (current?.id == message.id) {
                                current = null
                            }
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                    tonalElevation = 6.dp,
                ) {
                    Text(
                        text = message.text,
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
