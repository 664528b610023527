/*
 * Handles a tap on a station card and implements () -> Unit, so it can be passed straight to
 * clickable. A closed station is only selected. Otherwise its name goes into whichever of the
 * from/to fields is active. Both paths collapse the panel, reset the active field and clear focus.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class StationClickAction(
    private val station: Station,
    private val focusManager: FocusManager,
    private val selectedStationId: MutableState<String?>,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val toInput: MutableState<String>,
    private val fromInput: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // Trimmed once, so the written value and the comparisons below ignore surrounding spaces.
        val name = station.name.trim()

        // A closed station is selected but never written into an input.
        if (station.isClosed) {
            selectedStationId.value = station.id
            isPanelExpanded.value = false
            activeField.value = ActiveField.NONE
            focusManager.clearFocus()
            return
        }

        when (activeField.value) {
            ActiveField.FROM -> {
                // The other field is cleared if it already holds this station. For example, to = "
                // central " and a station named "Central " give to = "" and from = "Central".
                if (toInput.value.isNotBlank() &&
                    toInput.value.trim().equals(name, ignoreCase = true)
                ) {
                    toInput.value = ""
                }
                fromInput.value = name
            }
            ActiveField.TO -> {
                if (fromInput.value.isNotBlank() &&
                    fromInput.value.trim().equals(name, ignoreCase = true)
                ) {
                    fromInput.value = ""
                }
                toInput.value = name
            }
            else -> { }
        }

        // This runs even when no field was active; the inputs then stay unchanged.
        isPanelExpanded.value = false
        activeField.value = ActiveField.NONE
        focusManager.clearFocus()
    }
}
