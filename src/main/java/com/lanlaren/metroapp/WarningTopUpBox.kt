/*
 * Shows a card tinted with the error container colour that cycles through two warning strings,
 * with one page shown for four seconds while a thin bar under it fills before the text slides to
 * the next page. A LaunchedEffect keyed on the page index drives one shared Animatable from 0 to
 * 1, then advances the index, which relaunches the effect. AnimatedContent and the row of
 * StoryProgressBar composables both read that index and the Animatable's value. After the last
 * page the index wraps to 0, so the cycle repeats while the card stays in composition.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private const val PAGE_DURATION_MS = 4_000
private const val SLIDE_DURATION_MS = 380
/**
 * Must not exceed the size of texts, since texts[page] is indexed with values from 0 to PAGE_COUNT
 * - 1.
 */
private const val PAGE_COUNT = 2

@Composable
fun AnimatedWarningBox(modifier: Modifier = Modifier) {
    var currentPage by remember { mutableIntStateOf(0) }
    // One Animatable serves every page and is reset at the start of each page instead of being
    // recreated.
    val progress = remember { Animatable(0f) }

    val texts = listOf(
        stringResource(R.string.external_payment_warning),
        stringResource(R.string.check_card_warning),
    )

    // Fill the current page's bar over the page duration, then move to the next page.
    LaunchedEffect(currentPage) {
        // Without this reset the value would still be 1 from the previous page, animateTo would
        // return at once and pages would flip with no pause.
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(PAGE_DURATION_MS, easing = LinearEasing),
        )
        // Changing the key cancels this effect and starts it again for the new page, for example 1
        // becomes (1 + 1) % 2 = 0. If the card leaves composition mid-animation, the coroutine is
        // cancelled and this line never runs.
        currentPage = (currentPage + 1) % PAGE_COUNT
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
        ) {
            // The new text enters from a full width to the right and the old one leaves a full
            // width to the left, both over 380 ms, well inside the 4000 ms page.
            AnimatedContent(
                targetState = currentPage,
                transitionSpec = {
                    slideInHorizontally(
                        animationSpec = tween(SLIDE_DURATION_MS, easing = FastOutSlowInEasing),
                        initialOffsetX = { it },
                    ) togetherWith
                        slideOutHorizontally(
                            animationSpec = tween(SLIDE_DURATION_MS, easing = FastOutSlowInEasing),
                            targetOffsetX = { -it },
                        )
                },
                label = "warning_text_animation",
            ) { page ->
                Text(
                    text = texts[page],
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }

            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With currentPage 1, bar 0 is full and bar 1 follows progress. When the index
                // wraps to 0, bar 0 follows progress again and bar 1 is empty. Reading
                // progress.value here recomposes the row on each animation frame.
                repeat(PAGE_COUNT) { index ->
                    StoryProgressBar(
                        isCompleted = index < currentPage,
                        isCurrent = index == currentPage,
                        progress = if (index == currentPage) progress.value else 0f,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun StoryProgressBar(
    isCompleted: Boolean,
    isCurrent: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Both colours share the text colour and differ only in alpha, so the fill stands out against
    // the track.
    val trackColor = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.30f)
    val fillColor = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.85f)

    Box(
        modifier = modifier
            .height(2.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(trackColor),
    ) {
        // A bar that is neither completed nor current draws only the track. For the current bar, a
        // progress of 0.5 fills half its width.
        when {
            isCompleted -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(fillColor),
            )
            isCurrent -> Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = progress)
                    .fillMaxHeight()
                    .background(fillColor),
            )
        }
    }
}
