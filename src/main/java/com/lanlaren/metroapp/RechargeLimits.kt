/*
 * Holds ruble bounds for a card top-up; contains accepts both ends, and FALLBACK uses shared
 * default constants.
 */
package com.lanlaren.metroapp

/** Лимиты пополнения транспортной карты в рублях. */
data class RechargeLimits(
    val minRub: Int,
    val maxRub: Int,
) {
    fun contains(rub: Int): Boolean = rub in minRub..maxRub

    companion object {
        val FALLBACK = RechargeLimits(minRub = FALLBACK_MIN_RUB, maxRub = FALLBACK_MAX_RUB)
    }
}
