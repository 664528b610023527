package com.lanlaren.metroapp

import com.google.firebase.Timestamp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Alert item from Firestore.
 */
data class FirestoreAlert(
    val id: String,
    val title: String = "",
    val description: String = "",
    val type: String = "info",
    val time: Timestamp? = null,
) {
    /** Converts [Timestamp] to [Instant]. Fallback — now(). */
    val publishedAtInstant: Instant
        get() = time?.toDate()?.toInstant() ?: Instant.now()
    /** Returns date and time in format dd.MM.yyyy HH:mm */
    val formattedDate: String
        get() = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(publishedAtInstant)
}
