package com.lanlaren.metroapp

/**
 * Карта, ожидающая удаления: момент начала и длительность удаления в миллисекундах.
 */
data class PendingCardDeletion(
    val cardId: String,
    val startedAtMs: Long,
    val durationMs: Long,
)
