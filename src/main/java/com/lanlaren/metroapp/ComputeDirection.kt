package com.lanlaren.metroapp

// Station ids are "<lineId>-<place on the line>" ("1-3"); the places count from one end of the line to
// the other. Null when the id has no number after the dash.
internal fun placeOnLine(stationId: String): Int? = stationId.substringAfter('-', "").toIntOrNull()

/**
 * The end of the line a train from [fromId] to [toId] heads for: letter "A" or "B" and that end's
 * name. Null when both are the same station, they are not on one line of [linesMap], or the line's
 * ends are unknown.
 */
fun computeDirection(fromId: String, toId: String, linesMap: Map<String, Line>): DirectionResult? {
    val lineId = fromId.substringBefore('-')
    if (lineId != toId.substringBefore('-')) return null
    val line = linesMap[lineId] ?: return null
    val from = placeOnLine(fromId) ?: return null
    val to = placeOnLine(toId) ?: return null
    val endA = line.endAId?.let { placeOnLine(it) } ?: return null
    val endB = line.endBId?.let { placeOnLine(it) } ?: return null
    if (from == to || endA == endB) return null
    // Riding the way that leads from end A to end B means heading for end B.
    return if ((to > from) == (endB > endA)) DirectionResult("B", line.endBName.orEmpty())
    else DirectionResult("A", line.endAName.orEmpty())
}

/**
 * Riding up the places of a line (toward the end named south_name in the hints) is heading south;
 * down them, or when a place is unknown, north.
 */
fun determineTravelDirection(fromId: String, toId: String): TravelDirection {
    val from = placeOnLine(fromId)
    val to = placeOnLine(toId)
    return if (from != null && to != null && to > from) TravelDirection.SOUTH else TravelDirection.NORTH
}
