package com.lanlaren.metroapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The ride time between two neighbouring stations in seconds, keyed "fromId|toId" (segments in the data). */
typealias SegmentDurations = Int

/** The stations of a segment in ride order, each once: a station repeated right after itself is dropped. */
fun normalizeSegment(seg: List<Station>): List<Station> =
    seg.filterIndexed { i, station -> i == 0 || station.id != seg[i - 1].id }

/** The ride time along [stations] in seconds: the sum of its "from|to" hops; a hop the map lacks counts 0. */
fun sumDurations(durationsMap: Map<String, Int>, stations: List<Station>): Int =
    stations.zipWithNext().sumOf { (from, to) -> durationsMap["${from.id}|${to.id}"] ?: 0 }

/** "станция", "станции" or "станций" for [count], by the Russian plural rules. */
@Composable
fun stationWord(count: Int): String = stringResource(
    when {
        count % 10 == 1 && count % 100 != 11 -> R.string.station_singular
        count % 10 in 2..4 && count % 100 !in 12..14 -> R.string.station_few
        else -> R.string.station_many
    }
)

/**
 * A segment's ride time, and while its stops are folded away how many stations lie between its
 * ends ("7 мин · 2 станции"); unfolded, the stops are listed, so the time alone.
 */
@Composable
fun buildDurationText(
    segment: List<Station>,
    visibleStations: List<Station>,
    durationsMap: Map<String, SegmentDurations>,
    isExpanded: Boolean
): String {
    val time = formatDurationHuman(sumDurations(durationsMap, normalizeSegment(segment)))
    if (isExpanded) return time
    val stops = (visibleStations.size - 2).coerceAtLeast(0)
    return "$time · $stops ${stationWord(stops)}"
}
