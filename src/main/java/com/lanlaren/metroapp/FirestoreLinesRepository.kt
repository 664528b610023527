/*
 * Turns the Firestore `lines` collection into a flow of Line lists. The block passes the context
 * and the key "lines" to getScheduled. Each success snapshot is mapped document by document into
 * Line objects, and a failure emits an empty list. useEnglish is called while each document is
 * mapped, so names follow the language setting at the moment a result arrives.
 */
package com.lanlaren.metroapp

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Набор веток из Firestore-коллекции `lines`.
 * Названия берутся на английском при useEnglish() == true.
 */
class FirestoreLinesRepository(
    private val context: Context,
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val useEnglish: () -> Boolean,
) {

    /**
     * callbackFlow runs this block once per collector, so each collector issues its own
     * getScheduled request.
     */
    fun observeLines(): Flow<List<Line>> = callbackFlow {
        firestore.collection("lines").getScheduled(
            context,
            "lines",
            onSuccess = { snapshot ->
                val items = snapshot.documents.mapNotNull { doc ->
                    runCatching {
                        // A stored `id` field takes precedence, and the Firestore document ID is
                        // used only when that field is absent.
                        val id = doc.getString("id") ?: doc.id
                        // Any exception while building a Line makes runCatching return null, and
                        // that document is dropped. A missing name becomes "". darkColor falls
                        // back to color and then to "#FF0000", so a document with color "#00AA00"
                        // and no darkColor gets "#00AA00" for both.
                        Line(
                            id = id,
                            name = doc.getLocalizedString("name", useEnglish()).orEmpty(),
                            color = doc.getString("color") ?: "#FF0000",
                            darkColor = doc.getString("darkColor")
                                ?: doc.getString("color")
                                ?: "#FF0000",
                            endAId = doc.getString("endAId"),
                            endAName = doc.getLocalizedString("endAName", useEnglish()),
                            endBId = doc.getString("endBId"),
                            endBName = doc.getLocalizedString("endBName", useEnglish()),
                        )
                    }.getOrNull()
                }
                trySend(items)
            },
            onFailure = {
                trySend(emptyList<Line>())
            },
        )
        // awaitClose keeps the channel open until the collector cancels, so results that arrive
        // later can still be sent.
        awaitClose { }
    }
}
