/*
 * Draws a step-by-step tutorial overlay on top of the app's screens. Each tagged element reports
 * its bounds to TutorialState through tutorialTarget. TutorialOverlay reads the current step's
 * target, text and button flag from that state. It dims the screen below the ad bar, erases a
 * rounded hole around the target and outlines it, then places a caption card above or below. The
 * card's buttons call state.skip() or state.onCardsInfoNext(). Target bounds are in root
 * coordinates, so the overlay measures its own root offset and shifts them into local space before
 * drawing.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Used as the denominator of the step label and to decide which step is last. It equals the eight
 * entries of TUTORIAL_STEPS, so adding or removing a step means changing both.
 */
const val TUTORIAL_TOTAL_STEPS = 8

/** Название станции по умолчанию для туториала */
const val TUTORIAL_FALLBACK_STATION_NAME = "Спортивная"

/** ID станции по умолчанию для туториала */
const val TUTORIAL_SUGGESTED_STATION_ID = "1-09"

/**
 * Entries give the step number, the element to highlight and the caption string. Only the
 * CARDS_INFO entry passes true as its last argument.
 */
internal val TUTORIAL_STEPS = listOf(
    TutorialStepDef(1, TutorialTarget.STATION_HINT, R.string.tutorial_step1_text, false),
    TutorialStepDef(2, TutorialTarget.DIRECTION_BUTTONS, R.string.tutorial_step2_text, false),
    TutorialStepDef(3, TutorialTarget.ROUTE_FIELD_FROM, R.string.tutorial_step3_text, false),
    TutorialStepDef(4, TutorialTarget.ROUTE_VARIANTS_AND_DETAILS, R.string.tutorial_step4_text, false),
    TutorialStepDef(5, TutorialTarget.ROUTE_CLOSE, R.string.tutorial_step5_text, false),
    TutorialStepDef(6, TutorialTarget.NAV_CARDS, R.string.tutorial_step6_text, false),
    TutorialStepDef(7, TutorialTarget.CARDS_INFO, R.string.tutorial_step7_text, true),
    TutorialStepDef(8, TutorialTarget.NAV_NEWS, R.string.tutorial_step8_text, false),
)

/**
 * Re-registers the element's root-space rectangle after every placement, so a target that moves or
 * resizes keeps its highlight aligned.
 */
fun Modifier.tutorialTarget(state: TutorialState, target: TutorialTarget): Modifier =
    this.onGloballyPositioned { coordinates ->
        state.registerBounds(target, coordinates.boundsInRoot())
    }

/**
 * These paddings are raw pixels, not dp. The hole extends 20 px past the target and the ring 14
 * px, so the ring sits 6 px inside the cleared area. For a 100x40 target at (50,200), the hole is
 * 140x80 at (30,180) and the ring is 128x68 at (36,186).
 */
private const val HIGHLIGHT_HOLE_PADDING = 20f
private const val HIGHLIGHT_RING_PADDING = 14f
private val HIGHLIGHT_CORNER_RADIUS = 16.dp

@Composable
fun TutorialOverlay(
    state: TutorialState,
    adBarBottomPx: Float,
    navBarHeightPx: Float,
    modifier: Modifier = Modifier,
) {
    val stepIndex = state.currentDisplayIndex
    val textRes = state.currentTextRes

    AnimatedVisibility(
        visible = state.visible && stepIndex != null && textRes != null,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // During the fade-out, AnimatedVisibility still recomposes its content while the step may
        // already be null. This return draws nothing in that case and smart-casts both values to
        // non-null below.
        if (stepIndex == null || textRes == null) return@AnimatedVisibility

        // The overlay's own root position and height are held as state, so a layout change
        // recomposes with correct values. Both start at zero, so the first frame treats the
        // overlay as sitting at the root origin.
        var overlayTopLeft by remember { mutableStateOf(Offset.Zero) }
        var overlayHeight by remember { mutableFloatStateOf(0f) }

        val holeRect = state.currentTarget?.let { state.bounds[it] }
        // Moves the target from root to overlay-local coordinates. With the overlay top at root y
        // 80 and the target top at 300, the local top is 220.
        val localHoleRect = holeRect?.translate(-overlayTopLeft.x, -overlayTopLeft.y)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coords ->
                    overlayTopLeft = coords.boundsInRoot().topLeft
                    // The height is used only to choose whether the caption goes above or below.
                    overlayHeight = coords.size.height.toFloat()
                }
        ) {
            // Offscreen compositing gives this canvas its own layer. That lets BlendMode.Clear
            // below erase the dim pixels to transparency instead of blending with what lies
            // underneath.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            ) {
                // Dimming starts at the ad bar's bottom, so the ad bar stays undimmed, and the
                // value is clamped to the canvas. With 120 on a 2000 px canvas, the rectangle
                // starts at y 120 and is 1880 tall.
                val adBarBottom = adBarBottomPx.coerceIn(0f, size.height)
                drawRect(
                    color = Color.Black.copy(alpha = 0.62f),
                    topLeft = Offset(0f, adBarBottom),
                    size = Size(size.width, (size.height - adBarBottom).coerceAtLeast(0f))
                )

                if (localHoleRect != null) {
                    val cornerRadiusPx = HIGHLIGHT_CORNER_RADIUS.toPx()
                    // A transparent color with Clear erases the dim layer inside the padded
                    // rounded rectangle, which opens the see-through hole.
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = Offset(
                            localHoleRect.left - HIGHLIGHT_HOLE_PADDING,
                            localHoleRect.top - HIGHLIGHT_HOLE_PADDING,
                        ),
                        size = Size(
                            localHoleRect.width + HIGHLIGHT_HOLE_PADDING * 2f,
                            localHoleRect.height + HIGHLIGHT_HOLE_PADDING * 2f,
                        ),
                        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                        blendMode = BlendMode.Clear
                    )
                }
            }

            if (localHoleRect != null) {
                val density = LocalDensity.current
                // Pixel sizes are converted to dp because the size modifiers take dp.
                val ringWidthDp = with(density) {
                    (localHoleRect.width + HIGHLIGHT_RING_PADDING * 2f).toDp()
                }
                val ringHeightDp = with(density) {
                    (localHoleRect.height + HIGHLIGHT_RING_PADDING * 2f).toDp()
                }
                Box(
                    modifier = Modifier
                        .width(ringWidthDp)
                        .height(ringHeightDp)
                        .graphicsLayer {
                            // The ring starts at the Box's top-left and is shifted at draw time by
                            // graphicsLayer, so moving it needs no new measure or layout pass.
                            translationX = localHoleRect.left - HIGHLIGHT_RING_PADDING
                            translationY = localHoleRect.top - HIGHLIGHT_RING_PADDING
                        }
                        .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(HIGHLIGHT_CORNER_RADIUS))
                )
            }

            // Для полей маршрута и для целей в нижней половине экрана карточка показывается сверху
            val placeCardAtTop = state.currentTarget == TutorialTarget.ROUTE_FIELD_FROM
                || state.currentTarget == TutorialTarget.ROUTE_FIELD_TO
                || (localHoleRect != null && localHoleRect.center.y > overlayHeight / 2f)
            // Keying on state keeps the same lambda instances across recompositions, so the card
            // does not receive new callbacks on every frame.
            val onSkipCallback = remember(state) { { state.skip() } }
            val onNextCallback = remember(state) { { state.onCardsInfoNext() } }
            // The top padding keeps the card 24 px below the ad bar, and the bottom padding keeps
            // it 16 px above the nav bar; the unused side gets zero. On the first frame
            // overlayHeight is 0, so any target whose centre is below the root origin puts the
            // card at the top.
            TutorialCaptionCard(
                modifier = Modifier
                    .align(if (placeCardAtTop) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(
                        top = if (placeCardAtTop) with(LocalDensity.current) { (adBarBottomPx + 24f).toDp() } else 0.dp,
                        bottom = if (!placeCardAtTop) with(LocalDensity.current) { (navBarHeightPx + 16f).toDp() } else 0.dp,
                    )
                    .padding(horizontal = 16.dp),
                stepIndex = stepIndex,
                textRes = textRes,
                isLastStep = stepIndex == TUTORIAL_TOTAL_STEPS,
                hasNextButton = state.currentHasNextButton,
                onSkip = onSkipCallback,
                onNext = onNextCallback,
            )
        }
    }
}

/**
 * Card width is capped at 420 dp. Its content is a step label, the step text, and either one
 * button or a skip-and-next pair.
 */
@Composable
private fun TutorialCaptionCard(
    stepIndex: Int,
    textRes: Int,
    isLastStep: Boolean,
    hasNextButton: Boolean,
    onSkip: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.widthIn(max = 420.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The format string receives the current step and the total, for example 3 and 8.
                Text(
                    text = stringResource(R.string.tutorial_step_format, stepIndex, TUTORIAL_TOTAL_STEPS),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(textRes),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The two-button row appears only when the state reports a next button for the current
            // step. Next calls onCardsInfoNext, and Skip calls skip.
            if (hasNextButton) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(onClick = onSkip) { Text(stringResource(R.string.welcome_skip)) }
                    Button(onClick = onNext) { Text(stringResource(R.string.tutorial_next)) }
                }
            } else {
                OutlinedButton(
                    modifier = Modifier.align(Alignment.End),
                    onClick = onSkip,
                ) {
                    // On the final step the lone button reads as finish instead of skip. It still
                    // calls onSkip, so finishing the tutorial also goes through state.skip().
                    Text(
                        text = stringResource(
                            if (isLastStep) R.string.tutorial_finish else R.string.welcome_skip,
                        ),
                    )
                }
            }
        }
    }
}
