package com.lanlaren.metroapp

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The details of a found route, segment by segment (a segment is a run of stations on one line; the
 * route changes line at a transfer): for each its direction, best wagons and headway, its line card
 * with its ride time and stops; under the last one the button that opens the exits of the route's
 * last station ([onOpenExits] with its id). [onAddInfoClick] opens a station's add-info dialog.
 */
@Composable
fun RouteDetailsFull(
    routeStations: List<Station>,
    lines: List<Line>,
    stationHints: Map<String, StationHints>,
    durationsMap: Map<String, Int>,
    maxHeight: Dp,
    onOpenExits: (String) -> Unit,
    onAddInfoClick: (Station) -> Unit
) {
    val segments = remember(routeStations) {
        val result = mutableListOf<MutableList<Station>>()
        for (station in routeStations) {
            if (result.isEmpty() || result.last().last().lineId != station.lineId) result += mutableListOf(station)
            else result.last() += station
        }
        result.map { it.toList() }
    }
    val linesMap = remember(lines) { lines.associateBy { it.id } }
    val segmentExpanded = remember(routeStations) { mutableStateMapOf<Int, Boolean>() }
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Text on a line's colour takes the page's colour: white by day, dark at night.
    val newBadgeColor = MaterialTheme.colorScheme.surface
    val segmentContent = RouteDetailsSegmentContent(
        segments, linesMap, segmentExpanded, segments, isDark, stationHints, routeStations,
        onAddInfoClick, newBadgeColor, durationsMap, onOpenExits = { seg -> onOpenExits(seg.last().id) }
    )
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
        items(
            count = segments.size,
            key = RouteSegmentKey({ index, _ -> index }, segments),
            contentType = RouteSegmentContentType(segments)
        ) { index ->
            val seg = segments[index]
            val line = linesMap[seg.first().lineId]
            val segColor = line?.let { Color(AndroidColor.parseColor(if (isDark) it.darkColor else it.color)) }
                ?: Color(AndroidColor.DKGRAY)
            val visibleStations = seg.filter { it.isVisible }
            Column {
                RouteDetailsSegmentContent(
                    seg, linesMap, stationHints, index, routeStations, onAddInfoClick, segments,
                    segColor, newBadgeColor, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                )
                // The segment's card tells the ride time of a segment with stops between its ends;
                // a shorter ride gets it here.
                if (seg.size > 1 && visibleStations.size <= 2) {
                    SegmentSurface(seg, visibleStations, durationsMap, index, segmentExpanded[index] ?: false, segmentExpanded)(
                        Modifier.padding(horizontal = 12.dp)
                    )
                }
                segmentContent(this@items, index)
            }
        }
    }
}
