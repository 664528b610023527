/*
 * Private to this file: an exit id with latitude and longitude as doubles.
 */
package com.lanlaren.metroapp

private data class ExitMarkerPoint(
    val id: String,
    val latitude: Double,
    val longitude: Double
)
