/*
 * Four marker kinds: a plain one, plus departure, destination and transfer ones.
 */
package com.lanlaren.metroapp

enum class MarkerType {
    NORMAL,
    DEPARTURE,
    DESTINATION,
    TRANSFER
}
