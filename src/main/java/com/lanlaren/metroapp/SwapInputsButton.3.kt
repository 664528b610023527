package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * An action button for swapping the "From" and "To" input fields.
 *
 * The button renders the [swapIcon] content. When pressed, the button swaps the text
 * between the "From" and "To" fields.
 *
 * @param fromInput The [MutableState] holding the current text for the "From" field
 * @param toInput The [MutableState] holding the current text for the "To" field
 *
 * @see swapIcon
 */
@Composable
internal fun SwapInputsButton(
    fromInput: MutableState<String>,
    toInput: MutableState<String>,
) {
    val onClick = remember {
        {
            // The old From text must be saved first because the next line overwrites it; for From
            // "A" and To "B" the result is From "B", To "A".
            val temp = fromInput.value
            fromInput.value = toInput.value
            toInput.value = temp
        }
    }

    IconButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
    ) {
        swapIcon()
    }
}
