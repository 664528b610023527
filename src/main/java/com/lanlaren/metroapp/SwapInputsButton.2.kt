package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SwapInputsButton(
    private val fromInput: MutableState<String>,
    private val toInput: MutableState<String>
) {
  @Composable
  operator fun invoke() {
    // Remembered without keys, so later compositions reuse the lambda bound to the first states.
    val swap = remember {
      {
        // Both values are read before either write; writing fromInput first would lose its old
        // text.
        val from = fromInput.value
        val to = toInput.value
        fromInput.value = to
        toInput.value = from
      }
    }
    IconButton(
      onClick = swap,
      modifier = Modifier.fillMaxSize(),
      enabled = true,
      content = { Icon(Icons.Default.SwapVert, contentDescription = null) }
    )
  }
}
