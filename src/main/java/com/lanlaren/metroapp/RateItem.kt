/*
 * Pairs a name with a value that may be absent (null).
 */
package com.lanlaren.metroapp

data class RateItem(
    val name: String,
    val value: String?
)
