/*
 * Bundles optional hints for one station: wagon advice, timing figures, two direction names, south
 * and north boundary names with first and last values split into even and odd variants, and string
 * maps for sights and coordinates.
 */
package com.lanlaren.metroapp

/**
 * Every property defaults to null or empty, so callers may supply any subset.
 */
data class StationHints(

    // Вагоны
    val preferredWagons: List<Int> = emptyList(),
    val wagonText: String? = null,

    // Интервал и переход
    val headwaySeconds: Int? = null,
    val transferSeconds: Int? = null,

    // Направления — только имена
    val directionNameA: String? = null,
    val directionNameB: String? = null,

    // ===== ГРАНИЦЫ =====

    val southName: String? = null,
    val northName: String? = null,

    val southFirstEven: String? = null,
    val southFirstOdd: String? = null,
    val southLastEven: String? = null,
    val southLastOdd: String? = null,

    val northFirstEven: String? = null,
    val northFirstOdd: String? = null,
    val northLastEven: String? = null,
    val northLastOdd: String? = null,

    // Достопримечательности
    val sightAttractions: Map<String, String> = emptyMap(),

    // Координаты
    val coords: Map<String, String> = emptyMap()
) {
    // The station's hint as text: its wagon advice.
    val text: String? get() = wagonText
}
