/*
 * Renders a route's total duration on one line, adding the transfer count and its word only when
 * there is at least one transfer.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DurationText(
    private val transferCount: Int,
    private val totalSec: Int
) {
  @Composable
  operator fun invoke() {
    val transferLabel = if (transferCount > 0) transferWord(transferCount) else ""
    // With transferCount 2 the text is the formatted duration, then ", 2 ", then the word
    // transferWord picks for 2; with 0 or a negative count only the duration is shown.
    val text = if (transferCount > 0) {
      formatDurationHuman(totalSec) + ", " + transferCount + " " + transferLabel
    } else {
      formatDurationHuman(totalSec)
    }
    Text(
      text = text,
      modifier = Modifier.padding(vertical = 0.dp),
      maxLines = 1
    )
  }
}
