/*
 * Shows a "recent" heading and cards for up to three recent stations inside one lazy list item.
 * RecentSection packs its arguments into a RecentStationsItem and calls Content within the
 * caller's item scope. Each card's click runs a StationClickAction, which writes into the same
 * MutableState holders the caller passed in, so the route panel sees the change. The card body is
 * drawn by StationCardContent, given the station and its matching line.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Holds the caller's state holders without copying them. Reading their values inside Content makes
 * this item recompose when recentStations or lines change.
 */
class RecentStationsItem(
    private val recentStations: MutableState<List<Station>>,
    private val focusManager: FocusManager,
    private val lines: MutableState<List<Line>>,
    private val selectedStationId: MutableState<String?>,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val toInput: MutableState<String>,
    private val fromInput: MutableState<String>,
    private val isDark: Boolean,
    private val newBadgeColor: Color
) {

    /**
     * Content is a LazyItemScope extension, so it can only be called inside a lazy list item;
     * RecentSection gets that scope and calls it through with(...).
     */
    @Composable
    fun LazyItemScope.Content() {
        // The divider comes before the heading, setting this section apart from the items above it
        // in the list.
        Divider(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the heading fill the row width left over after any other children.
            Text(
                text = stringResource(R.string.recent),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the first three entries are shown; an empty list leaves just the divider and
            // heading. A station whose lineId matches no line gets a null line for its card.
            recentStations.value.take(3).forEach { station ->

                val line = lines.value.firstOrNull { it.id == station.lineId }

                // Keyed on station and focusManager, so one action object is reused across
                // recompositions. The state holders are not keys, so the action keeps the holders
                // it was first built with for that station.
                val onClick = remember(station, focusManager) {
                    StationClickAction(
                        station = station,
                        focusManager = focusManager,
                        selectedStationId = selectedStationId,
                        isPanelExpanded = isPanelExpanded,
                        activeField = activeField,
                        toInput = toInput,
                        fromInput = fromInput,
                    )
                }

                // Padding comes before clickable in the chain, so the click and ripple area is the
                // padded-in card and not the gaps around it.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 6.dp)
                        .clickable(onClick = onClick),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // Drawing of the name, line and badge is left to StationCardContent.
                    StationCardContent(
                        station = station,
                        line = line,
                        isDark = isDark,
                        newBadgeColor = newBadgeColor
                    )
                }
            }
        }
    }
}

/** The route panel's recent stations, as an item of its list. */
@Composable
internal fun LazyItemScope.RecentSection(
    recentStations: MutableState<List<Station>>,
    focusManager: FocusManager,
    lines: MutableState<List<Line>>,
    selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
    toInput: MutableState<String>,
    fromInput: MutableState<String>,
    isDark: Boolean,
    newBadgeColor: Color
) = with(
    RecentStationsItem(
        recentStations, focusManager, lines, selectedStationId, isPanelExpanded, activeField, toInput,
        fromInput, isDark, newBadgeColor
    )
) { Content() }
