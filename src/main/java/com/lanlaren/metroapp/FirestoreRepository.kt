/*
 * Streams the alerts of one line from Firestore as a Flow of lists, newest first, turning each
 * document into a FirestoreAlert with title and description in the language chosen by useEnglish.
 * A snapshot listener stays registered for as long as the flow is collected.
 */
package com.lanlaren.metroapp

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class FirestoreRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val useEnglish: () -> Boolean
) {
    fun observeLineAlerts(lineId: String): Flow<List<FirestoreAlert>> = callbackFlow {
        // Reads alerts/{lineId}/items, ordered by the time field descending.
        val query = firestore.collection("alerts")
            .document(lineId)
            .collection("items")
            .orderBy("time", Query.Direction.DESCENDING)

        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // An error becomes an empty list instead of failing the flow, so collectors cannot
                // tell it apart from a line with no alerts.
                trySend(emptyList())
                return@addSnapshotListener
            }

            // Documents without a title are dropped, and a null snapshot yields an empty list.
            val alerts = snapshot?.documents?.mapNotNull { doc ->
                toAlertOrNull(doc)
            } ?: emptyList()
            trySend(alerts)
        }

        // Suspends until the collector cancels, then removes the listener.
        awaitClose { registration.remove() }
    }

    private fun toAlertOrNull(document: DocumentSnapshot): FirestoreAlert? {
        // useEnglish is read for each document, so a language change shows on the next snapshot. A
        // missing description becomes empty, a missing type becomes info, and time may be null.
        val title = document.getLocalizedString("title", useEnglish()) ?: return null
        val description = document.getLocalizedString("description", useEnglish()).orEmpty()
        val type = document.getString("type") ?: "info"
        val timestamp: Timestamp? = document.getTimestamp("time")

        return FirestoreAlert(
            id = document.id,
            title = title,
            description = description,
            type = type,
            time = timestamp
        )
    }
}
