/*
 * Bundles stations, lines, districts and line numbers, each defaulting to empty.
 */
package com.lanlaren.metroapp

data class MetroMapCacheData(
    val stations: List<Station> = emptyList(),
    val lines: List<Line> = emptyList(),
    val districts: List<District> = emptyList(),
    val lineNumbers: List<LineNumber> = emptyList()
)
