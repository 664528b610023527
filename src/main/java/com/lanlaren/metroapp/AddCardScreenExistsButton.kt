/*
 * Renders a button whose click sets the caller-owned showCardExistsDialog flag to false.
 */
package com.lanlaren.metroapp

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AddCardScreenExistsButton(
    val showCardExistsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Without keys, the click lambda is built once and reused on later recompositions.
        val click = remember { { onClick() } }
        Button(onClick = click) {
            Text("ОК")
        }
    }
}

fun AddCardScreenExistsButton.onClick() {
    showCardExistsDialog.value = false
}
