package com.lanlaren.metroapp

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Draws the NFC card loading animation: a rounded box holding a progress fill
// and a line of "do not remove card" text that is clipped to the same progress.
@Composable
fun NfcCardLoadingAnimation(progress: Float, modifier: Modifier = Modifier) {
    val primaryColor    = MaterialTheme.colorScheme.surface
    val textForeground  = MaterialTheme.colorScheme.secondaryContainer
    val textBackground  = MaterialTheme.colorScheme.onSecondaryContainer
    val textBaseColor   = MaterialTheme.colorScheme.onSurface
    val outlineColor    = MaterialTheme.colorScheme.outline

    val clipShape = RoundedCornerShape(26.dp)

    // Clipping the layer keeps the progress fill inside the rounded corners.
    Box(
        modifier = modifier
            .graphicsLayer { shape = clipShape; clip = true }
            .border(1.dp, outlineColor, clipShape)
            .background(primaryColor),
        contentAlignment = Alignment.Center
    ) {
        // Прогресс-заливка
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                color = textForeground,
                size = Size(width = size.width * progress, height = size.height)
            )
        }

        val text = stringResource(R.string.do_not_remove_card)

        // Текст, инвертированный по завершению заливки
        Canvas(modifier = Modifier.fillMaxSize()) {
            val textPaint = Paint().apply {
                // Paint text size is in raw pixels, not sp, so it does not follow font scaling.
                textSize  = 48f
                typeface  = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }

            val textWidth = textPaint.measureText(text)
            val ascent    = textPaint.fontMetrics.ascent
            val descent   = textPaint.fontMetrics.descent
            val xPos      = size.width / 2f
            // Canvas ascent is negative, so subtracting half of ascent plus descent centres the
            // glyph box vertically; for example, ascent -44 and descent 12 put the baseline 16 px
            // below the middle.
            val yPos      = size.height / 2f - ascent / 2 - descent / 2

            drawIntoCanvas { canvas ->
                canvas.nativeCanvas.apply {
                    // Текст над не пройденной частью прогресса
                    save()
                    // Both passes split at the same x, so each glyph pixel is painted once, in the
                    // base colour right of the fill edge and in the contrast colour left of it.
                    clipRect(size.width * progress, 0f, size.width, size.height)
                    textPaint.color = textBaseColor.toArgb()
                    drawText(text, xPos, yPos, textPaint)
                    // Restoring here matters because without it the second clip would intersect
                    // this one and leave nothing visible.
                    restore()

                    // Передний текст (пройденная часть прогресса)
                    save()
                    clipRect(0f, 0f, size.width * progress, size.height)
                    textPaint.color = textBackground.toArgb()
                    drawText(text, xPos, yPos, textPaint)
                    restore()
                }
            }
        }
    }
}
