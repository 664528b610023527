package com.lanlaren.metroapp

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * An action button for clearing the "To" input field.
 *
 * The button renders the [clearToIcon] content. When pressed, the button clears the text
 * in the "To" field.
 *
 * The button is shown only when the field is not empty.
 *
 * @param toInput The [MutableState] holding the current text for the "To" field
 *
 * @see clearToIcon
 */
@Composable
internal fun ClearToInputButton(
    toInput: MutableState<String>,
) {
    // While the text is empty nothing is composed, so the remembered lambda is dropped and
    // remembered afresh once text appears.
    if (toInput.value.isNotEmpty()) {
        val onClick = remember {
            {
                toInput.value = ""
            }
        }

        IconButton(onClick) {
            clearToIcon()
        }
    }
}
