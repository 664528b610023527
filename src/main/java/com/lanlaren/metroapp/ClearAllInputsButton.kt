package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

/**
 * An action button for clearing all input fields.
 *
 * The button renders the [clearAllIcon] content. When pressed, the button clears the text
 * in both "From" and "To" fields, collapses the panel and its details, resets the
 * active field and clears focus.
 *
 * @param focusManager The focus manager used to clear input focus after the button is pressed
 * @param fromInput The [MutableState] holding the current text for the "From" field
 * @param toInput The [MutableState] holding the current text for the "To" field
 * @param isPanelExpanded The [MutableState] holding whether the panel is expanded
 * @param isDetailsExpanded The [MutableState] holding whether the details are expanded
 * @param activeField The [MutableState] holding the currently active input field
 *
 * @see clearAllIcon
 */
@Composable
internal fun ClearAllInputsButton(
    focusManager: FocusManager,
    fromInput: MutableState<String>,
    toInput: MutableState<String>,
    isPanelExpanded: MutableState<Boolean>,
    isDetailsExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
) {
    // The click lambda is rebuilt only when focusManager changes, so recompositions hand
    // IconButton the same onClick instance.
    val onClick = remember(focusManager) {
        {
            focusManager.clearAllInputs(
                fromInput = fromInput,
                toInput = toInput,
                isPanelExpanded = isPanelExpanded,
                isDetailsExpanded = isDetailsExpanded,
                activeField = activeField,
            )
        }
    }

    // fillMaxSize lets the button fill the slot its parent gives it, so the touch area matches
    // that slot rather than just the icon.
    IconButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
    ) {
        clearAllIcon()
    }
}

/** The cross drawn by [ClearAllInputsButton]. */
@Composable
private fun clearAllIcon() = Icon(Icons.Default.Clear, contentDescription = null)
