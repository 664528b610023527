/*
 * Turns the metro map screen's route-panel events into writes on Compose state that the caller
 * owns. Each top-level on... function is a thin adapter that forwards its states to one companion
 * helper. Those helpers write to the MutableState holders and clear focus through the
 * FocusManager. They keep no state of their own between calls. The input helpers stop the two
 * route fields from naming the same station, and they turn a typed closed station into a map
 * selection rather than a route end. The dismiss helpers reset the active field to NONE so no
 * field stays marked active once focus is cleared.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

// Backs the metro map screen's callbacks. It keeps the captured screen state and the
// helpers that handle focus, query text, station selection and route choice.
@Suppress("DuplicatedCode", "KotlinConstantConditions")
internal class MetroMapScreenCallbacks(
    private val keyboardController: SoftwareKeyboardController?,
    private val bottomPadding: Float,
    private val tutorialState: TutorialState,
    private val focusManager: FocusManager,
    private val suggestions: State<List<Station>>,
    private val query: String,
    private val isDark: Boolean,
    private val scope: CoroutineScope,
    private val dataStore: DataStore<Preferences>,
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val hasRoute: Boolean,
    private val buttonBarHeight: Float,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val fromFocusRequester: FocusRequester,
    private val toFocusRequester: FocusRequester,
    private val isDetailsExpanded: MutableState<Boolean>,
    private val fromInput: MutableState<String>,
    private val toInput: MutableState<String>,
    private val stations: MutableState<List<Station>>,
    private val selectedStationId: MutableState<String?>,
    private val newBadgeColor: Long,
    private val lines: MutableState<List<Line>>,
    private val recentStations: MutableState<List<Station>>,
    private val nearestStationId: MutableState<String?>,
    private val currentUserUid: MutableState<String?>,
    private val favoriteStations: MutableState<List<Station>>,
    private val coroutineScope: CoroutineScope,
    private val totalSeconds: Int,
    private val routeStations: List<Station>,
    private val startTimeStr: String,
    private val arrivalStr: String,
    private val addInfoDialogStation: MutableState<Station?>,
    private val routes: List<RouteResult>,
    private val selectedRouteIndex: MutableState<Int>,
    private val transfersText: String,
    private val repo: MetroRepository,
    private val stationHints: MutableState<Map<String, StationHints>>,
    private val durationsMap: MutableState<Map<String, Int>>,
    private val exitsMap: MutableState<Map<String, List<ExitInfo>>>,
    private val sheetStationId: MutableState<String?>,
    private val sheetLoading: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
    }

    // Each helper takes its states as parameters instead of reading the constructor's fields, so
    // the top-level adapters can call it without building an instance; every write lands in the
    // caller's MutableState.
    companion object {
        internal fun onFromInputChanged(
            focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
            stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
            isDetailsExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
        ) {
            // The typed text is stored first, so the field holds exactly what was typed unless a
            // closed-station match below empties it again.
            fromInput.value = newValue
            // The other field is cleared when both name the same station, compared trimmed and
            // ignoring case: with toInput " Central" and newValue "central ", toInput becomes
            // empty. The isNotBlank guard means a blank other field is never touched.
            if (toInput.value.isNotBlank() && toInput.value.trim().equals(newValue.trim(), ignoreCase = true))
                toInput.value = ""
            val t = newValue.trim()
            if (t.isNotEmpty()) {
                // Only a full name match counts, ignoring case, so a partial entry such as a
                // prefix finds nothing; if two stations share a name, the first in list order
                // wins.
                val found = stations.value.firstOrNull { it.name.equals(t, ignoreCase = true) }
                // A closed station is not kept as a route end: typing its full name selects it on
                // the map, collapses the details, drops the active field and focus, and empties
                // this field. An open station leaves the typed text in place.
                if (found != null && found.isClosed) {
                    selectedStationId.value = found.id
                    isDetailsExpanded.value = false
                    activeField.value = ActiveField.NONE
                    focusManager.clearFocus()
                    fromInput.value = ""
                }
            }
        }

        internal fun onToInputChanged(
            focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
            stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
            isDetailsExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
        ) {
            // Same steps as onFromInputChanged with the roles swapped: a trimmed, case-insensitive
            // clash clears the from field, and a closed-station match empties the to field.
            toInput.value = newValue
            if (fromInput.value.isNotBlank() && fromInput.value.trim().equals(newValue.trim(), ignoreCase = true))
                fromInput.value = ""
            val t = newValue.trim()
            if (t.isNotEmpty()) {
                val found = stations.value.firstOrNull { it.name.equals(t, ignoreCase = true) }
                if (found != null && found.isClosed) {
                    selectedStationId.value = found.id
                    isDetailsExpanded.value = false
                    activeField.value = ActiveField.NONE
                    focusManager.clearFocus()
                    toInput.value = ""
                }
            }
        }

        internal fun onStationInfoClicked(station: Station, addInfoDialogStation: MutableState<Station?>) {
            addInfoDialogStation.value = station
        }

        internal fun onRouteIndexSelected(index: Int, selectedRouteIndex: MutableState<Int>) {
            selectedRouteIndex.value = index
        }

        internal fun onSwapFocus(
            focusManager: FocusManager,
            isPanelExpanded: MutableState<Boolean>,
            isDetailsExpanded: MutableState<Boolean>
        ) {
            // Opens the panel and its details together, then clears focus so neither route field
            // keeps it while the details show.
            isPanelExpanded.value = true
            isDetailsExpanded.value = true
            focusManager.clearFocus()
        }

        internal fun onFromInputChangedAlt(
            focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
            stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
            isDetailsExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
        ) {
            // Runs the same steps in the same order as onFromInputChanged; the bare fields reach
            // it through onFieldsFromInputChanged.
            fromInput.value = newValue
            if (toInput.value.isNotBlank() && toInput.value.trim().equals(newValue.trim(), ignoreCase = true))
                toInput.value = ""
            val t = newValue.trim()
            if (t.isNotEmpty()) {
                val found = stations.value.firstOrNull { it.name.equals(t, ignoreCase = true) }
                if (found != null && found.isClosed) {
                    selectedStationId.value = found.id
                    isDetailsExpanded.value = false
                    activeField.value = ActiveField.NONE
                    focusManager.clearFocus()
                    fromInput.value = ""
                }
            }
        }

        internal fun onToInputChangedAlt(
            focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
            stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
            isDetailsExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
        ) {
            // Runs the same steps in the same order as onToInputChanged; the bare fields reach it
            // through onFieldsToInputChanged.
            toInput.value = newValue
            if (fromInput.value.isNotBlank() && fromInput.value.trim().equals(newValue.trim(), ignoreCase = true))
                fromInput.value = ""
            val t = newValue.trim()
            if (t.isNotEmpty()) {
                val found = stations.value.firstOrNull { it.name.equals(t, ignoreCase = true) }
                if (found != null && found.isClosed) {
                    selectedStationId.value = found.id
                    isDetailsExpanded.value = false
                    activeField.value = ActiveField.NONE
                    focusManager.clearFocus()
                    toInput.value = ""
                }
            }
        }

        internal fun onDismissKeyboardFocus(
            focusManager: FocusManager,
            isPanelExpanded: MutableState<Boolean>,
            isDetailsExpanded: MutableState<Boolean>,
            activeField: MutableState<ActiveField>
        ) {
            // Collapses both the panel and the details, whereas onDismissFocus leaves the panel as
            // it is.
            isPanelExpanded.value = false
            isDetailsExpanded.value = false
            focusManager.clearFocus()
            activeField.value = ActiveField.NONE
        }

        internal fun onDismissFocus(
            focusManager: FocusManager,
            isDetailsExpanded: MutableState<Boolean>,
            activeField: MutableState<ActiveField>
        ) {
            // Leaves isPanelExpanded untouched; only the details collapse, the active field resets
            // and focus clears.
            isDetailsExpanded.value = false
            activeField.value = ActiveField.NONE
            focusManager.clearFocus()
        }
    }
}

// The route panel's callbacks (MetroMapScreenRouteContent): the route summary's, the bare fields'
// and the button bar's, each handing its states to the matching helper above in that helper's order.

internal fun onSummaryFromInputChanged(
    focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
    stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
) = MetroMapScreenCallbacks.onFromInputChanged(
    focusManager, fromInput, toInput, stations, selectedStationId, isPanelExpanded, activeField, newValue
)

/**
 * Takes toInput before fromInput, and the call passes them back in the helper's order, so call
 * sites must follow this signature's order. Its isPanelExpanded fills the helper's
 * isDetailsExpanded slot, so a closed-station match collapses the panel rather than the details.
 */
internal fun onSummaryToInputChanged(
    focusManager: FocusManager, toInput: MutableState<String>, fromInput: MutableState<String>,
    stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
) = MetroMapScreenCallbacks.onToInputChanged(
    focusManager, fromInput, toInput, stations, selectedStationId, isPanelExpanded, activeField, newValue
)

internal fun onSummaryStationInfoClicked(
    station: Station, addInfoDialogStation: MutableState<Station?>
) = MetroMapScreenCallbacks.onStationInfoClicked(station, addInfoDialogStation)

internal fun onSummaryRouteIndexSelected(
    index: Int, selectedRouteIndex: MutableState<Int>
) = MetroMapScreenCallbacks.onRouteIndexSelected(index, selectedRouteIndex)

/**
 * The parameter order differs from onSwapFocus and the call reorders them; either way both flags
 * end up true.
 */
internal fun onSummaryDetailsClicked(
    focusManager: FocusManager, isDetailsExpanded: MutableState<Boolean>, isPanelExpanded: MutableState<Boolean>
) = MetroMapScreenCallbacks.onSwapFocus(focusManager, isPanelExpanded, isDetailsExpanded)

/**
 * Routes to the Alt helper, whose steps match onFromInputChanged; isPanelExpanded fills the
 * helper's details slot, so a closed-station match collapses the panel.
 */
internal fun onFieldsFromInputChanged(
    focusManager: FocusManager, fromInput: MutableState<String>, toInput: MutableState<String>,
    stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
) = MetroMapScreenCallbacks.onFromInputChangedAlt(
    focusManager, fromInput, toInput, stations, selectedStationId, isPanelExpanded, activeField, newValue
)

/**
 * Like onSummaryToInputChanged, it takes toInput first and hands the two to the helper in
 * from-then-to order, with isPanelExpanded again in the details slot.
 */
internal fun onFieldsToInputChanged(
    focusManager: FocusManager, toInput: MutableState<String>, fromInput: MutableState<String>,
    stations: MutableState<List<Station>>, selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>, newValue: String
) = MetroMapScreenCallbacks.onToInputChangedAlt(
    focusManager, fromInput, toInput, stations, selectedStationId, isPanelExpanded, activeField, newValue
)

/**
 * Back collapses the panel and the details, clears focus and leaves no field active.
 */
internal fun onBackClicked(
    focusManager: FocusManager, isDetailsExpanded: MutableState<Boolean>,
    isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>
) = MetroMapScreenCallbacks.onDismissKeyboardFocus(focusManager, isPanelExpanded, isDetailsExpanded, activeField)

/**
 * The panel flag is passed where onDismissFocus expects the details flag, so Done collapses the
 * panel and leaves the details flag as it was.
 */
internal fun onDoneClicked(
    focusManager: FocusManager, isPanelExpanded: MutableState<Boolean>, activeField: MutableState<ActiveField>
) = MetroMapScreenCallbacks.onDismissFocus(focusManager, isPanelExpanded, activeField)

/**
 * A tap on a collapsed route field: opens the panel with that field active; the panel then
 * focuses it and shows the keyboard.
 */
internal fun handleFieldClick(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    isPanelExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
    fromFocusRequester: FocusRequester,
    toFocusRequester: FocusRequester,
    target: ActiveField,
) {
    // This function writes only these two states: target names the field the panel treats as
    // active, and the focusing and keyboard steps are left to the panel.
    activeField.value = target
    isPanelExpanded.value = true
}
