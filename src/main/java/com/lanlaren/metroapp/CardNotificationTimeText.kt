/*
 * Renders a card's notification time as bodyLarge text in a color held in a Compose State; reading
 * that state during composition means a color change redraws this text.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class CardNotificationTimeText(
    private val notificationTimeText: String,
    private val timeTextColor: State<Color>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
      val bodyLargeStyle = MaterialTheme.typography.bodyLarge
          Text(
            text = notificationTimeText,
            color = timeTextColor.value,
            style = bodyLargeStyle
        )

    }
}
