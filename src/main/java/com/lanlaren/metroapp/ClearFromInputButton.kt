/*
 * Shows a clear icon button beside the origin input only while that input holds text. Tapping it
 * empties the caller-owned state, so on the next recomposition the condition fails and the button
 * disappears.
 */
package com.lanlaren.metroapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClearFromInputButton(
    private val fromInput: MutableState<String>
) {
  @Composable
  operator fun invoke() {
    if (fromInput.value.isNotEmpty()) {
      // The click lambda is remembered so the same instance is reused across recompositions while
      // the button stays shown, and it is not rebuilt on each pass.
      val clear = remember {
        {
          fromInput.value = ""
        }
      }
      IconButton(
        onClick = clear,
        content = { Icon(Icons.Default.Clear, contentDescription = null) }
      )
    }
  }
}

/** The cross drawn by [ClearFromInputButton]. */
@Composable
private fun clearFromIcon() = Icon(Icons.Default.Clear, contentDescription = null)
