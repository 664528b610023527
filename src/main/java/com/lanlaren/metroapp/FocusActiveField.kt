/*
 * Moves focus to the route field marked active, only while the panel is expanded and details are
 * collapsed, then hides the software keyboard when a controller is given.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

suspend fun focusActiveField(
    fromFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    toFocusRequester: FocusRequester,
    isPanelExpanded: MutableState<Boolean>,
    isDetailsExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>
) {
    if (isPanelExpanded.value && !isDetailsExpanded.value) {
        // Waits 150 ms before requesting focus; any ActiveField value other than FROM or TO
        // changes nothing.
        delay(150)
        when (activeField.value) {
            ActiveField.FROM -> {
                fromFocusRequester.requestFocus()
                keyboardController?.hide()
            }

            ActiveField.TO -> {
                toFocusRequester.requestFocus()
                keyboardController?.hide()
            }

            else -> {}
        }
    }
}
