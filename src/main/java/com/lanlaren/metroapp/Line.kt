package com.lanlaren.metroapp

/**
 * Every property has a default, so a Line can be built with no arguments.
 */
data class Line(
    val id: String = "",
    val name: String? = "",
    val color: String = "#FF0000",
    val darkColor: String = "#FF0000",
    val endAId: String? = null,
    val endAName: String? = null,
    val endBId: String? = null,
    val endBName: String? = null
) {
    // The line's station icon, an SVG in the app's assets named after the line's id.
    val stationSvgPath: String get() = "lines/$id.svg"
    val darkStationSvgPath: String get() = "lines/${id}_dark.svg"
}
