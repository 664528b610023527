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
 * The button renders the [clearAllIconAlt] content. When pressed, the button clears the text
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
 * @see clearAllIconAlt
 */
@Composable
internal fun ClearAllInputsButtonAlt(
    focusManager: FocusManager,
    fromInput: MutableState<String>,
    toInput: MutableState<String>,
    isPanelExpanded: MutableState<Boolean>,
    isDetailsExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
) {
    // Keyed on focusManager only, so the lambda keeps the state holders it captured when built and
    // is rebuilt only when the focus manager changes.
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

    IconButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize()
    ) {
        clearAllIconAlt()
    }
}

/**
 * Empties both inputs, collapses the panel and its details, resets the active field
 * and clears focus.
 */
internal fun FocusManager.clearAllInputs(
    fromInput: MutableState<String>,
    toInput: MutableState<String>,
    isPanelExpanded: MutableState<Boolean>,
    isDetailsExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
) {
    // Every reset runs before clearFocus, so any focus-change handling that clearFocus triggers
    // already sees both inputs empty, both panels collapsed and ActiveField.NONE.
    fromInput.value = ""
    toInput.value = ""
    isPanelExpanded.value = false
    isDetailsExpanded.value = false
    // With NONE, no input is treated as the current one until the user picks a field again.
    activeField.value = ActiveField.NONE
    clearFocus()
}

/** The cross drawn by [ClearAllInputsButtonAlt]. */
@Composable
private fun clearAllIconAlt() = Icon(Icons.Default.Clear, contentDescription = null)
