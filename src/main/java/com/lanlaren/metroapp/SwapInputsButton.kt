/*
 * Composable button that fills its parent's space and, when tapped, exchanges the texts held in
 * the from and to input states.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class SwapInputsButton(
    private val fromInput: MutableState<String>,
    private val toInput: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                val from = fromInput.value
                fromInput.value = toInput.value
                toInput.value = from
            },
            modifier = Modifier.fillMaxSize()
        ) {
            Icon(
                imageVector = Icons.Outlined.SwapHoriz,
                contentDescription = "Swap",
            )
        }
    }
}
