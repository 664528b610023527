/*
 * Groups a list of RateItem entries under a title that may be null.
 */
package com.lanlaren.metroapp

data class RateSection(
    val title: String?,
    val items: List<RateItem>,
)
