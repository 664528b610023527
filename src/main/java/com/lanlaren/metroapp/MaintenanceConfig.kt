package com.lanlaren.metroapp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Parsed /api/v1/maintenance response.
 *
 * Invariants upheld by [parse]:
 * - a valid config always has a boolean `limitAccess`;
 * - unknown [blockedSections] ids are kept.
 */
data class MaintenanceConfig(
    val limitAccess: Boolean,
    val mode: String,
    val message: String,
    val blockedMessage: String,
    val blockedSections: Set<String>,
    val expiresAt: Instant?,
    val revision: Long?
) {
    /**
     * Null unless access is limited and the message has non-blank text, so callers can show the
     * banner whenever this is non-null.
     */
    val bannerText: String?
        get() = message.takeIf { limitAccess && it.isNotBlank() }

    /**
     * Both sides are normalised in parse (mode and ids are trimmed and lowercased), so an apiId
     * matches only in trimmed lowercase form.
     */
    fun isBlocked(section: AppSection): Boolean =
        limitAccess && mode == MODE_BLOCK && section.apiId in blockedSections

    companion object {
        const val MODE_BLOCK = "block"
        const val MODE_WARNING = "warning"

        /**
         * Returns null when the payload is not a JSON object or lacks a valid
         * boolean `limitAccess` — callers then keep the last good config.
         */
        fun parse(json: String): MaintenanceConfig? {
            return try {
                val root = JsonParser.parseString(json)
                if (!root.isJsonObject) return null
                parseObject(root.asJsonObject)
            } catch (_: Exception) {
                null
            }
        }

        private fun parseObject(o: JsonObject): MaintenanceConfig? {
            // Only a real JSON boolean counts: "true" as a string, 1 or null reject the whole
            // config.
            val limitAccess = o.get("limitAccess")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean
                ?: return null
            // A missing or non-array value means nothing is blocked. Nested arrays, objects and
            // JSON null elements are dropped, and ids that differ only in case or spacing collapse
            // into one.
            val blocked = o.get("blockedSections")
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?.mapNotNull { el ->
                    el.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lowercase()
                }
                ?.toSet()
                ?: emptySet()
            // Absent or non-numeric gives null. A fractional number is truncated by asLong, so 3.9
            // becomes 3.
            val revision = o.get("revision")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asLong
            return MaintenanceConfig(
                limitAccess = limitAccess,
                mode = parseStringField(o, "mode")?.trim()?.lowercase() ?: MODE_WARNING,
                message = sanitizeServerText(parseStringField(o, "message"), 300),
                blockedMessage = sanitizeServerText(parseStringField(o, "blockedMessage"), 600),
                blockedSections = blocked,
                expiresAt = parseIsoInstant(parseStringField(o, "expiresAt")),
                revision = revision
            )
        }

        private fun parseStringField(obj: JsonObject, key: String): String? {
            val el = obj.get(key) ?: return null
            if (!el.isJsonPrimitive) return null
            // Numbers and booleans come back as their text, so "mode": 1 yields "1".
            return el.asString
        }
    }
}

/**
 * Server text as it may be shown: null gives "", control characters other than line breaks are
 * dropped, the ends trimmed, and the rest cut to [maxLen] characters.
 */
internal fun sanitizeServerText(s: String?, maxLen: Int): String =
    s.orEmpty().filter { it == '\n' || !it.isISOControl() }.trim().take(maxLen)

/** An ISO-8601 instant with `Z` or an offset ("2026-05-01T09:00:00+03:00"); null when absent or invalid. */
internal fun parseIsoInstant(s: String?): Instant? {
    val text = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return try {
        OffsetDateTime.parse(text).toInstant()
    } catch (_: Exception) {
        null
    }
}
