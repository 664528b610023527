/*
 * Renders one lazy-list row with two outlined text fields for a route's start and end, with a
 * small round button between them that swaps their text. All state is held in MutableState objects
 * passed in from outside; this code only reads and writes them, so the caller must create and
 * remember them. Editing either field clears the other when both hold the same name, ignoring case
 * and surrounding spaces. Typing the exact name of a closed station selects that station,
 * collapses the panel and clears focus. Focusing a field marks it active and, during its tutorial
 * step, may pre-fill it with the tutorial fallback station name.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own, only references to the caller's state holders. RouteFieldsSection
 * builds a new instance on every recomposition and calls Content in the list item's scope. Because
 * Content extends LazyItemScope, it can only be called from inside a lazy list item.
 */
private class RouteFieldsItem (
    private val tutorialState: TutorialState,
    private val fromFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val toFocusRequester: FocusRequester,
    private val fromInput: MutableState<String>,
    private val activeField: MutableState<ActiveField>,
    private val toInput: MutableState<String>,
    private val stations: MutableState<List<Station>>,
    private val selectedStationId: MutableState<String?>,
    private val isPanelExpanded: MutableState<Boolean>
){
    @Composable
    fun LazyItemScope.Content() {

        // Both fields use weight 1f, so they split equally the width left after the 48dp taken by
        // the two spacers and the swap button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = fromInput.value,
                onValueChange = { s ->
                    fromInput.value = s

                    // если пользователь ввёл ту же станцию, что и в поле «Куда»
                    if (toInput.value.isNotBlank() && toInput.value.trim().equals(s.trim(), ignoreCase = true)) {
                        toInput.value = "" // очищаем поле «Куда»
                    }
                    val query = s.trim()
                    if (query.isNotEmpty()) {
                        // The query is trimmed but the station name is not, so " Park " matches a
                        // station named "park" but not one stored as "Park ". If several stations
                        // have the same name, the first one in the list is used.
                        val exactMatch = stations.value.firstOrNull { it.name.equals(query, ignoreCase = true) }
                        // A match on an open station changes nothing here, and the typed text
                        // stays. A closed station is not kept as a route end. It becomes the
                        // selected station instead, and the route panel is collapsed.
                        if (exactMatch != null && exactMatch.isClosed) {
                            selectedStationId.value = exactMatch.id
                            isPanelExpanded.value = false
                            activeField.value = ActiveField.NONE
                            focusManager.clearFocus()
                            // This runs after the assignment at the top of the lambda, so the
                            // closed station's name never stays in the field.
                            fromInput.value = ""
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .tutorialTarget(tutorialState, TutorialTarget.ROUTE_FIELD_FROM)
                    .focusRequester(fromFocusRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Losing focus does not reset activeField. Only the closed-station
                            // path above sets it to NONE.
                            activeField.value = ActiveField.FROM
                            // The fallback is skipped when "Куда" already holds it, so both ends
                            // never get the same station. The value is written directly, not
                            // through onValueChange, so the same-name and closed-station checks do
                            // not run on it.
                            if (tutorialState.currentTarget == TutorialTarget.ROUTE_FIELD_FROM
                                && fromInput.value.isBlank()
                                && !toInput.value.trim().equals(TUTORIAL_FALLBACK_STATION_NAME, ignoreCase = true)
                            ) {
                                fromInput.value = TUTORIAL_FALLBACK_STATION_NAME
                            }
                        }
                    },
                singleLine = true,
                leadingIcon = null,
                trailingIcon = {
                    if (fromInput.value.isNotEmpty()) {
                        // The clear button shows only while the field has text. Like the swap, it
                        // writes the state directly and skips the onValueChange checks.
                        IconButton(onClick = { fromInput.value = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                },
                label = {
                    Text(
                        text = "Откуда",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.outline
                        )
                    )
                },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
            Spacer(Modifier.width(8.dp))
            // Because width and height differ, CircleShape draws a pill rather than a circle.
            Surface(
                modifier = Modifier
                    .height(41.dp)
                    .width(32.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                // The swap below uses a temporary so the first assignment does not overwrite the
                // start value before it is copied. It writes both states directly, so swapped text
                // is not checked for duplicates or closed stations.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.padding(0.dp)
                ) {
                    // меняет местами «Откуда» и «Куда»
                    IconButton(onClick = {
                        val tmp = fromInput.value
                        fromInput.value = toInput.value
                        toInput.value = tmp
                    }) {
                        // Only this icon has a content description. The clear icons pass null.
                        Icon(
                            painter = painterResource(id = R.drawable.compare_arrows),
                            contentDescription = "Поменять местами",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))

            // Mirrors the "Откуда" field with fromInput and toInput exchanged. It uses the
            // ROUTE_FIELD_TO tutorial target and toFocusRequester, so each requester can focus its
            // own field.
            OutlinedTextField(
                value = toInput.value,
                onValueChange = { newValue ->
                    toInput.value = newValue
                    // сброс «Откуда», если пользователь ввёл ту же станцию (зеркальная логика)
                    if (fromInput.value.isNotBlank() && fromInput.value.trim().equals(newValue.trim(), ignoreCase = true)) {
                        fromInput.value = ""
                    }
                    val query = newValue.trim()
                    if (query.isNotEmpty()) {
                        // Same lookup as for "Откуда": trimmed query, case-insensitive, and the
                        // first station in the list wins.
                        val exactMatch = stations.value.firstOrNull { it.name.equals(query, ignoreCase = true) }
                        if (exactMatch != null && exactMatch.isClosed) {
                            selectedStationId.value = exactMatch.id
                            isPanelExpanded.value = false
                            activeField.value = ActiveField.NONE
                            focusManager.clearFocus()
                            // Emptied last, so the closed station's name never remains in "Куда".
                            // The selection, the collapsed panel and the cleared focus are the
                            // same as in the start field.
                            toInput.value = ""
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .tutorialTarget(tutorialState, TutorialTarget.ROUTE_FIELD_TO)
                    .focusRequester(toFocusRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Focus on either field overwrites activeField, so only the field
                            // focused last counts as active.
                            activeField.value = ActiveField.TO
                            if (tutorialState.currentTarget == TutorialTarget.ROUTE_FIELD_TO
                                && toInput.value.isBlank()
                                && !fromInput.value.trim().equals(TUTORIAL_FALLBACK_STATION_NAME, ignoreCase = true)
                            ) {
                                // Pre-filled only when "Откуда" does not already hold the fallback
                                // name, for the same reason as in the start field.
                                toInput.value = TUTORIAL_FALLBACK_STATION_NAME
                            }
                        }
                    },
                singleLine = true,
                leadingIcon = null,
                trailingIcon = {
                    if (toInput.value.isNotEmpty()) {
                        // Clears only "Куда". The start field and the selected station are left as
                        // they are.
                        IconButton(onClick = { toInput.value = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                },
                label = {
                    Text(
                        text = "Куда",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.outline
                        )
                    )
                },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )

        }
    }
}

/** The route panel's editable from/to fields, as an item of its list. */
@Composable
internal fun LazyItemScope.RouteFieldsSection(
    tutorialState: TutorialState,
    fromFocusRequester: FocusRequester,
    focusManager: FocusManager,
    toFocusRequester: FocusRequester,
    fromInput: MutableState<String>,
    activeField: MutableState<ActiveField>,
    toInput: MutableState<String>,
    stations: MutableState<List<Station>>,
    selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>
) = with(
    RouteFieldsItem(
        tutorialState, fromFocusRequester, focusManager, toFocusRequester, fromInput, activeField,
        toInput, stations, selectedStationId, isPanelExpanded
    )
) { Content() }
