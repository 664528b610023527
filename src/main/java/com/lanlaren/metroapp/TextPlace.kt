/*
 * Lists four placements for text: left, right, top and bottom.
 */
package com.lanlaren.metroapp

enum class TextPlace {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
