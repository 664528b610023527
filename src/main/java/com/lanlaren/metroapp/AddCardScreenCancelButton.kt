/*
 * Renders a dialog's dismiss text button that sets the caller-owned showManualConfirm state to
 * false on click, so any composable reading that state recomposes.
 */
package com.lanlaren.metroapp

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AddCardScreenCancelButton(
    val showManualConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps one lambda instance across recompositions, so TextButton receives a
        // stable onClick.
        val click = remember { { onClick() } }
        TextButton(
            onClick = click,
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        ) {
            Text("Отмена")
        }
    }
}

fun AddCardScreenCancelButton.onClick() {
    showManualConfirm.value = false
}
