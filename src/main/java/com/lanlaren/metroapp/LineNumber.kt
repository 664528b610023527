package com.lanlaren.metroapp

/**
 * A line's number drawn on the scheme at (x, y), in the line's colour. Every field has a default,
 * so Gson can read it back from the map cache.
 */
data class LineNumber(
    val id: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val lineId: String = "",
    val text: String = ""
)
