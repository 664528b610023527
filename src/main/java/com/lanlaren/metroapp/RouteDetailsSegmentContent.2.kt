package com.lanlaren.metroapp

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one route segment, a non-empty station list on one line, at a lazy-list index.
 */
class RouteDetailsSegmentContent(
    private val items: List<List<Station>>,
    private val linesMap: Map<String, Line>,
    private val segmentExpanded: SnapshotStateMap<Int, Boolean>,
    private val segments: List<Any?>,
    private val isDark: Boolean,
    private val stationHints: Map<String, StationHints>,
    private val routeStations: List<Station>,
    private val onShowAddInfo: (Station) -> Unit,
    private val newBageColor: Color,
    private val durationsMap: Map<String, SegmentDurations>,
    private val onOpenExits: (List<Station>) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val segment = items[index]
        // first() throws on an empty segment, so every segment needs a station.
        val lineId = segment.first().lineId
        val line = linesMap[lineId]
        // An unknown lineId falls back to dark gray; a malformed color string makes parseColor
        // throw.
        val lineColor = line?.let { Color(AndroidColor.parseColor(if (isDark) it.darkColor else it.color)) }
            ?: Color(AndroidColor.DKGRAY)
        val isSingleStation = segment.size == 1
        val visibleStations = segment.filter { it.isVisible }
        // Only with more than two visible stations, endpoints dropped: five visible give three
        // names.
        val intermediateNames =
            if (visibleStations.size > (2).toInt()) visibleStations.subList(
                1,
                visibleStations.size - 1
            ).map { it.name } else emptyList<String>()
        // An index with no entry counts as collapsed.
        val isExpanded = segmentExpanded[index] ?: false
        // Index 0 marks departure, index segments.size - 1 marks destination, anything else a
        // transfer.
        val fromMarkerType = if (index == 0) MarkerType.DEPARTURE else MarkerType.TRANSFER
        val toMarkerType =
            if (index == segments.size - 1) MarkerType.DESTINATION else MarkerType.TRANSFER
        SegmentBlock(
            Modifier.fillMaxWidth().padding(horizontal = (12).dp, vertical = (8).dp),
            lineColor,
            if (isSingleStation) {
                {}
            } else {
                {
                    // The hint comes from the route station matching the first station's id, keyed
                    // by its sourceStationId; no match or no hint gives an empty string.
                    TransferInfoContent(
                        station = segment[0],
                        linesMap = linesMap,
                        newBageColor = newBageColor,
                        stationHints = stationHints[routeStations.find { it.stationId == segment[0].stationId }?.sourceStationId]?.text
                            ?: "",
                        onShowAddInfo = {
                            routeStations.find { it.stationId == segment[0].stationId }
                                ?.let { onShowAddInfo(it) }
                        },
                        compact = true,
                        lineColor = lineColor
                    )
                }
            },
            if (visibleStations.size > (2).toInt()) {
                {
                    // The duration line appears under the same more-than-two-visible rule as the
                    // intermediate names.
                    Text(
                        text = buildDurationText(
                            segment,
                            visibleStations,
                            durationsMap,
                            isExpanded
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Normal,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else null,
            {
                MetroCard {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = (12).dp, top = (6).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With an unknown line the icon is left out and the spacer still follows.
                        line?.let {
                            NativeSvgImage(
                                assetUri = if (isDark) it.darkStationSvgPath else it.stationSvgPath,
                                contentDescription = it.name,
                                modifier = Modifier.size((44).dp).padding(top = (1).dp),
                                blackColor = Color.Black,
                                whiteColor = Color.White,
                                newBageColor = newBageColor
                            )
                        }
                        Spacer(modifier = Modifier.width((8).dp))
                        Column(
                            modifier = Modifier.padding(start = (10).dp, bottom = (6).dp),
                            verticalArrangement = Arrangement.spacedBy(
                                14.dp,
                                Alignment.CenterVertically
                            )
                        ) {
                            StationBulletRow(
                                name = segment.first().name,
                                markerType = if (index == 0) MarkerType.DEPARTURE else MarkerType.TRANSFER
                            )
                            // A one-station segment shows the same name in both rows.
                            StationBulletRow(
                                name = segment.last().name,
                                markerType = if (index == segments.size - 1) MarkerType.DESTINATION else MarkerType.TRANSFER
                            )
                        }
                    }
                }
            },
            isSingleStation,
            fromMarkerType,
            toMarkerType,
            intermediateNames,
            isExpanded,
            { segmentExpanded[index] = !isExpanded }
        )
        // The exits button is shown only under the last segment
        if (index >= segments.size - 1) {
            // Start padding 64dp = 12 card padding + 44 icon + 8 spacer, lining up with the
            // station column.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = (12).dp + (44).dp + (8).dp, top = (6).dp, end = (12).dp)
            ) {
                // Receives the whole last segment, not only its final station.
                FilledTonalButton(
                    onClick = { onOpenExits(segment) }
                ) {}
            }
        }
        // Adds 6dp below every segment, including the last.
        Spacer(modifier = Modifier.height((6).dp))
    }
}
