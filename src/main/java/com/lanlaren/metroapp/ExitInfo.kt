/*
 * Pairs an exit id with nullable strings: streets, buses, trolleybuses, trams, mapCoords, toAP.
 */
package com.lanlaren.metroapp

data class ExitInfo(
    val id: String,
    val streets: String?,
    val buses: String?,
    val trolleybuses: String?,
    val trams: String?,
    val mapCoords: String?,
    val toAP: String?
)
