/*
 * Shows a lazy-list entry for the station whose id is in nearestStationId, and lets a tap on it
 * fill whichever route field is being edited. NearestStationSection wraps the caller's state
 * holders in a NearestStationItem and calls its Content extension inside the list item scope.
 * Content reads stations and lines to resolve the station and its colour. On a click it writes
 * back to fromInput, toInput, selectedStationId, isPanelExpanded and activeField, which the caller
 * shares by reference. Nothing is drawn when no id is set or no station matches it.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own beyond these references, so every read and write goes to holders owned
 * by the caller.
 */
class NearestStationItem(
    private val nearestStationId: MutableState<String?>,
    private val stations: MutableState<List<Station>>,
    private val focusManager: FocusManager,
    private val lines: MutableState<List<Line>>,
    private val isDark: Boolean,
    private val selectedStationId: MutableState<String?>,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val toInput: MutableState<String>,
    private val fromInput: MutableState<String>,
    private val newBadgeColor: Color
) {
    @Composable
    fun LazyItemScope.Content() {

        // Takes the first station whose id matches; a null id and an id missing from stations both
        // give null, which hides the whole section, divider included.
        val nearest = nearestStationId.value?.let { id -> stations.value.firstOrNull { it.id == id } }
        if (nearest != null) {
            Divider(
                Modifier
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take all the row width left over.
                Text(
                    text = stringResource(R.string.nearest_station_section),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
            }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Сниппет станции с кликом выбора станции в поле активного ввода
                val lineForStation = lines.value.firstOrNull { it.id == nearest.lineId }
                // Falls back to the theme's primaryContainer when no line has the station's
                // lineId.
                val colorForStation = if (lineForStation != null) {
                    val base = if (isDark) lineForStation.darkColor else lineForStation.color
                    // parseColor throws IllegalArgumentException for a string it cannot parse, so
                    // a line's color and darkColor must be valid colour strings.
                    Color(android.graphics.Color.parseColor(base))
                } else {
                    MaterialTheme.colorScheme.primaryContainer
                }
                // контейнер
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 6.dp)
                        .clickable {
                            val stationName = nearest.name.trim()
                            // A closed station is only marked as selected and the panel is closed;
                            // neither input is changed.
                            if (nearest.isClosed) {
                                selectedStationId.value = nearest.id
                                isPanelExpanded.value = false
                                activeField.value = ActiveField.NONE
                                focusManager.clearFocus()
                                return@clickable
                            }
                            when (activeField.value) {
                                ActiveField.FROM -> {
                                    // If the other field already holds this name, compared trimmed
                                    // and case-insensitively, it is cleared so from and to never
                                    // end up equal. For example, with toInput " central" and FROM
                                    // active, tapping Central sets toInput to "" and fromInput to
                                    // "Central".
                                    if (toInput.value.isNotBlank() && toInput.value.trim().equals(stationName, ignoreCase = true)) {
                                        toInput.value = ""
                                    }
                                    fromInput.value = stationName
                                }
                                ActiveField.TO -> {
                                    if (fromInput.value.isNotBlank() && fromInput.value.trim().equals(stationName, ignoreCase = true)) {
                                        fromInput.value = ""
                                    }
                                    toInput.value = stationName
                                }
                                else -> {}
                            }
                            // Runs for every field, NONE included, so a tap with no active field
                            // only collapses the panel and drops focus.
                            isPanelExpanded.value = false
                            activeField.value = ActiveField.NONE
                            focusManager.clearFocus()
                        },
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    tonalElevation = 0.dp
                ) {
                    // line may be null here when the station's line was not found.
                    StationCardContent(
                        station = nearest,
                        line = lineForStation,
                        colorForStation = colorForStation,
                        newBadgeColor = newBadgeColor
                    )
                }
            }
        }
    }
}

/** The route panel's nearest-station entry, as an item of its list. */
@Composable
internal fun LazyItemScope.NearestStationSection(
    nearestStationId: MutableState<String?>,
    stations: MutableState<List<Station>>,
    focusManager: FocusManager,
    lines: MutableState<List<Line>>,
    isDark: Boolean,
    selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
    toInput: MutableState<String>,
    fromInput: MutableState<String>,
    newBadgeColor: Color
) = with(
    NearestStationItem(
        nearestStationId, stations, focusManager, lines, isDark, selectedStationId, isPanelExpanded,
        activeField, toInput, fromInput, newBadgeColor
    )
) { Content() }
