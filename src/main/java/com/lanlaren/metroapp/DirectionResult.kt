/*
 * Pairs a letter string with a direction name as immutable data.
 */
package com.lanlaren.metroapp

data class DirectionResult(
    val letter: String,
    val directionName: String
)
