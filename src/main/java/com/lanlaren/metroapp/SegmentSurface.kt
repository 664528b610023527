/*
 * Draws a pill-shaped badge for one route segment that shows the segment's total travel time, the
 * number of stops between its ends, and a small button that opens or closes the segment. invoke
 * remembers a normalized station list and its summed seconds, then lays out the text and the
 * button in a Row inside a Surface. The button writes the flipped flag into the shared
 * segmentExpanded map under segIndex. The icon reads the constructor's isExpanded, so it changes
 * only when a new instance is built with the updated flag.
 */
package com.lanlaren.metroapp

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The stop count comes from visibleStations, not seg, so the label follows what is shown. segIndex
 * is used only as the map key when the button is clicked.
 */
class SegmentSurface(private val seg: List<Station>, private val visibleStations: List<Station>, private val durationsMap: Map<String, Int>, private val segIndex: Int, private val isExpanded: Boolean, private val segmentExpanded: SnapshotStateMap<Int, Boolean>) {
    @Composable
    operator fun invoke(innerModifier: Modifier) {
        // Локальные переменные, доступные в scope composable
        val normalizedSegment = remember(this.seg) {
            // remember compares its keys by equality, so normalizeSegment runs again only when seg
            // differs from the previous key; the log call below then prints the normalized station
            // ids.
            normalizeSegment(this.seg)
        }
        // Logs on every recomposition, not only when normalizedSegment changes.
        Log.d("RouteTime", normalizedSegment.joinToString(" -> ") { it.id })
        // Recomputed when the segment or the durations change.
        val totalSeconds = remember(
            normalizedSegment, this.durationsMap,
        ) { sumDurations(this.durationsMap, normalizedSegment) }
        // Число промежуточных станций (без начальной и конечной).
        val stopsBetween =
            (this.visibleStations.size - 2).coerceAtLeast(0)

        // Сам Surface с бейджем сегмента.
        Surface(
            // Небольшой внешний отступ по горизонтали.
            modifier = innerModifier
                .wrapContentWidth(Alignment.Start)
                .padding(horizontal = 1.dp, vertical = 0.dp),
            shape =RoundedCornerShape(10.dp), // мягкое скругление "таблетки"
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            // Лёгкий контур бейджа.
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            // Контент бейджа: текст + кнопка развернуть/свернуть.
            content = {
                Row(
                    // Внутренние отступы "таблетки".
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .wrapContentWidth(Alignment.Start),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label is the duration, then the stop count. For example, 4 visible
                    // stations give stopsBetween 2 and the word from stationWord(2); 1 or 0
                    // visible stations are clamped to 0.
                    Text(

                        text = "${formatDurationHuman(totalSeconds)} · " +
                                "${stopsBetween} ${stationWord(stopsBetween)}",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // A fixed gap between the label and the button, whatever the label's length.
                    Spacer(modifier = Modifier.width(8.dp))

                    // Кнопка раскрытия/сворачивания остановок внутри сегмента.
                    FilledTonalButton(
                        onClick = { segmentExpanded[segIndex] = !isExpanded },
                        // Компактная кнопка.
                        modifier = Modifier
                            .size(29.dp)
                            .wrapContentWidth(Alignment.End),
                        // Убираем внутренний padding стандартных кнопок M3
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The icon and its description follow the flag passed to the constructor:
                        // when expanded it shows ic_expand_less with a collapse label, otherwise
                        // ic_expand_more.
                        Icon(
                            painter = if (isExpanded) painterResource(R.drawable.ic_expand_less) else painterResource(
                                R.drawable.ic_expand_more
                            ),
                            contentDescription = if (isExpanded) "Свернуть" else "Развернуть"
                        )
                    }
                }
            }
        )
    }
}
