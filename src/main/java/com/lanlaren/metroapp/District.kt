/*
 * Holds an id, an x/y position and nullable text; only text lacks a default.
 */
package com.lanlaren.metroapp

data class District(
    val id: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val text: String?
)
