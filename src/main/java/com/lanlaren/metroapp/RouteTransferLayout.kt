/*
 * Pairs a route station with a nullable list of sectorMembers stations.
 */
package com.lanlaren.metroapp

data class RouteTransferLayout(
    val sectorMembers: List<Station>?,
    val routeStation: Station,
)
