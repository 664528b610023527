package com.lanlaren.metroapp

/**
 * Every property has a default, so a Line can be built with no arguments.
 */
data class Line(
    val id: String = "",
    val name: String? = "",
    val color: String = "#FF0000",
    val darkColor: String = "#FF0000",
    val endAId: String? = null,
    val endAName: String? = null,
    val endBId: String? = null,
    val endBName: String? = null
)
