package com.lanlaren.metroapp

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * An action button for clearing the "From" input field.
 *
 * The button renders the [clearFromIcon] content. When pressed, the button clears the text
 * in the "From" field.
 *
 * The button is shown only when the field is not empty.
 *
 * @param fromInput The [MutableState] holding the current text for the "From" field
 *
 * @see clearFromIcon
 */
@Composable
internal fun ClearFromInputButton(
    fromInput: MutableState<String>,
) {
    // Empty text composes nothing; the remembered lambda leaves composition with the button and is
    // recreated when the field gets text again.
    if (fromInput.value.isNotEmpty()) {
        val onClick = remember {
            {
                fromInput.value = ""
            }
        }

        IconButton(onClick) {
            clearFromIcon()
        }
    }
}
