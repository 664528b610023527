package com.lanlaren.metroapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// A train has five wagons, counted from its head (the locomotive is wagon 1).
internal const val WAGONS = 5

/**
 * Wagon positions (1-based) that a station's exit field gives as plain numbers and ranges: "3",
 * "4, 5", "1-2". They are counted for a train heading south; a train heading north stands the
 * other way round, so position p becomes 6 - p. A field with anything else in it (letters, "*") is
 * not a plain list: empty.
 */
fun parseExitPositionsRobust(exit: String?, dir: TravelDirection): List<Int> {
    val raw = exit?.trim().orEmpty()
    if (raw.isEmpty() || !raw.matches(Regex("[0-9\\s,;/–—-]+"))) return emptyList()
    val positions = mutableListOf<Int>()
    for (part in raw.replace(Regex("\\s*[–—-]\\s*"), "-").split(Regex("[,;/\\s]+"))) {
        val bounds = part.split('-').mapNotNull { it.toIntOrNull() }
        if (bounds.size == 2) positions += (minOf(bounds[0], bounds[1])..maxOf(bounds[0], bounds[1]))
        else positions += bounds
    }
    return if (dir == TravelDirection.SOUTH) positions else positions.map { WAGONS + 1 - it }
}

/**
 * Wagons (0-based) that an exit field marks in its own notation, where plain numbers don't fit:
 * "*n*" is wagon n whichever way the train goes; "Pn" (or Cyrillic "Пn") is place n counted like
 * the plain numbers, for a train heading south, so heading north it is wagon 6 - n. Several may be
 * given ("P1 P5", "*2*, *3*"); anything outside the train is dropped.
 */
fun parseSpecPreferredIndices0based(exit: String?, isSouth: Boolean): List<Int> {
    if (exit.isNullOrBlank()) return emptyList()
    val result = mutableListOf<Int>()
    for (m in Regex("\\*\\s*(\\d+)\\s*\\*|[PpПп]\\s*(\\d+)").findAll(exit)) {
        val fixed = m.groupValues[1].toIntOrNull()
        val place = m.groupValues[2].toIntOrNull()
        val position = fixed ?: place?.let { if (isSouth) it else WAGONS + 1 - it } ?: continue
        result += position - 1
    }
    return result.filter { it in 0 until WAGONS }.distinct()
}

/**
 * The best wagons (0-based, best first) for a ride from [fromStationId] to [toStationId]: the ones
 * the exit field names (plain positions, then its own notation), else the arrival station's hint,
 * else a rule: at the end of a line everyone leaves at once, so the head of the train; elsewhere
 * the middle, then outward.
 */
fun computePreferredWagons(
    fromStationId: String,
    toStationId: String,
    preferredExit: String?,
    linesMap: Map<String, Line>,
    stationHints: Map<String, StationHints>
): List<Int> {
    val dir = determineTravelDirection(fromStationId, toStationId)
    if (preferredExit != null) {
        val numeric = parseExitPositionsRobust(preferredExit, dir).map { it - 1 }.filter { it in 0 until WAGONS }.distinct()
        if (numeric.isNotEmpty()) return numeric
        val spec = parseSpecPreferredIndices0based(preferredExit, dir == TravelDirection.SOUTH)
        if (spec.isNotEmpty()) return spec
    }
    val hinted = stationHints[toStationId]?.preferredWagons.orEmpty().filter { it in 0 until WAGONS }.distinct()
    if (hinted.isNotEmpty()) return hinted
    val line = linesMap[toStationId.substringBefore('-')]
    return if (line != null && (toStationId == line.endAId || toStationId == line.endBId)) listOf(0, 1, 2, 3, 4)
    else listOf(2, 1, 3, 0, 4)
}

/**
 * Where to board, in words, for wagon positions (1-based): one wagon or the ends by name, else the
 * parts of the train they fall in (front 1-2, middle 3, end 4-5), "and" when the wagons run on
 * without a gap, "or" when they don't. Empty when no position is in the train.
 */
@Composable
fun wagonsToTextFromPositions(positions: List<Int>): String {
    val p = positions.filter { it in 1..WAGONS }.distinct().sorted()
    if (p.isEmpty()) return ""
    val res = when (p) {
        (1..WAGONS).toList() -> R.string.wagons_any
        listOf(1) -> R.string.board_first
        listOf(WAGONS) -> R.string.board_last
        listOf(1, WAGONS) -> R.string.board_first_or_last
        listOf(2) -> R.string.board_train_start
        listOf(4) -> R.string.board_train_end
        else -> {
            val zones = p.map { if (it <= 2) 0 else if (it == 3) 1 else 2 }.distinct()
            val together = p.last() - p.first() == p.size - 1
            when (zones) {
                listOf(0) -> R.string.board_start
                listOf(1) -> R.string.board_center
                listOf(2) -> R.string.board_end
                listOf(0, 1) -> if (together) R.string.board_start_and_center else R.string.board_start_or_center
                listOf(1, 2) -> if (together) R.string.board_center_and_end else R.string.board_center_or_end
                listOf(0, 2) -> R.string.board_start_or_end
                else -> R.string.board_multiple_zones
            }
        }
    }
    return stringResource(res)
}
