/*
 * Maps raw type strings onto a fixed set of message kinds.
 */
package com.lanlaren.metroapp

enum class MessageType {
    WARNING, UPDATE, ANNOUNCEMENT, OTHER;
    companion object {
        /**
         * Matching ignores case; any unmatched text yields OTHER instead of failing.
         */
        fun from(raw: String): MessageType = when(raw.lowercase()) {
            "warning" -> WARNING
            "update" -> UPDATE
            "announcement" -> ANNOUNCEMENT
            else -> OTHER
        }
    }
}
