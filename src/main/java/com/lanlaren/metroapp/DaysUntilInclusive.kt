package com.lanlaren.metroapp

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Days left until [dateStr] counting today and the end day itself: the end day gives 1, a date
 * already past gives 0 or less. Null when the date is in none of the forms parsePossibleDate knows.
 */
fun daysUntilInclusive(dateStr: String): Long? {
    val end = parsePossibleDate(dateStr.trim())?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: return null
    return ChronoUnit.DAYS.between(LocalDate.now(), end) + 1
}
