package com.lanlaren.metroapp

/**
 * Every field has an empty or null default, so hints can be built from partial data. Boundary
 * times are separate strings per side and even/odd day.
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

    val south_name: String? = null,
    val north_name: String? = null,

    val south_first_even: String? = null,
    val south_first_odd: String? = null,
    val south_last_even: String? = null,
    val south_last_odd: String? = null,

    val north_first_even: String? = null,
    val north_first_odd: String? = null,
    val north_last_even: String? = null,
    val north_last_odd: String? = null,

    // Достопримечательности
    val sights: Map<String, String> = emptyMap(),

    // Координаты
    val coords: Map<String, String> = emptyMap()
)
