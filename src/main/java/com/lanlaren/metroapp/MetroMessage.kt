/*
 * Holds one metro message and derives a displayable timestamp from its ISO-8601 date string.
 */
package com.lanlaren.metroapp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class MetroMessage(
    val id: String,
    val source: String,
    val body: String,
    val date: String,
    val type: String,
    val station: String?
) {
    /**
     * An unparsable date falls back to the epoch, so formattedDate still yields text.
     */
    val parsedDate: Instant
        get() = try { Instant.parse(date) } catch (_: Exception) { Instant.EPOCH }

    /**
     * Rendered in the device's default time zone.
     */
    val formattedDate: String
        get() = DateTimeFormatter.ofPattern("dd.MM.yy, HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(parsedDate)
}
