/*
 * Composable clear button for the to input: it is drawn only while that shared text state is
 * non-empty, and a tap empties the state, so the button disappears on the next recomposition.
 */
package com.lanlaren.metroapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ToInputClearButton(
    private val toInput: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        if(toInput.value.isNotEmpty()) {
            IconButton(
                onClick = { toInput.value = "" },
            ) {
                Icon(
                    imageVector = Icons.Outlined.Clear,
                    contentDescription = "Clear"
                )
            }
        }
    }
}
