/*
 * Keeps a saved card's id and full number, with a nullable podorozhnik flag so that "unknown"
 * stays apart from true and false.
 */
package com.lanlaren.metroapp

data class StoredCardRef(
    val id: String,
    val fullNumber: String,
    val podorozhnik: Boolean?
)
