/*
 * Holds one news item as read from a Firestore document. Every field except id has a default.
 */
package com.lanlaren.metroapp

import com.google.firebase.Timestamp
import java.time.Instant

/**
 * Одна новость, как она лежит в Firestore-документе коллекции `news`.
 */
data class FirestoreNews(
    val id: String,
    val title: String = "",
    val description: String = "",
    val imgUrl: String? = null,
    val actionUrl: String? = null,
    val actionTitle: String? = null,
    val time: Timestamp? = null,
) {
    /**
     * A missing time yields the current moment, and it is recomputed on each read.
     */
    val publishedAtInstant: Instant
        get() = time?.toDate()?.toInstant() ?: Instant.now()
}
