package com.lanlaren.metroapp

/**
 * Результат поиска маршрута:
 *  - [stations]: упорядоченная цепочка станций;
 *  - [totalSeconds]: суммарное время в пути.
 */
data class RouteResult(
    val stations: List<Station>,
    val totalSeconds: Int,
)
