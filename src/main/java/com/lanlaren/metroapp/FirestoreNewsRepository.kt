/*
 * Streams the `news` collection live, newest first by `time`, as lists of FirestoreNews. Each
 * collector registers its own snapshot listener, every snapshot is mapped through toNewsOrNull,
 * and the registration is removed when the flow closes.
 */
package com.lanlaren.metroapp

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Лайв-стрим коллекции `news`, отсортированный по полю `time` desc.
 * Документы без заголовка пропускаются.
 */
class FirestoreNewsRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val useEnglish: () -> Boolean,
) {
    fun observeNews(): Flow<List<FirestoreNews>> = callbackFlow {
        val registration = firestore
            .collection("news")
            .orderBy("time", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Each snapshot holds the whole ordered result, so the full list is re-sent on
                // every change, minus documents without a title.
                val items = snapshot.documents.mapNotNull { it.toNewsOrNull() }
                trySend(items)
            }
        // Removing the registration stops the Firestore listener once the collector cancels.
        awaitClose { registration.remove() }
    }

    private fun DocumentSnapshot.toNewsOrNull(): FirestoreNews? {
        // Title is the only required field: a null localized title drops the document. Description
        // becomes empty, and image, action and time stay null when absent.
        val title = getLocalizedString("title", useEnglish()) ?: return null
        return FirestoreNews(
            id = id,
            title = title,
            description = getLocalizedString("description", useEnglish()).orEmpty(),
            imgUrl = getString("imgUrl"),
            actionUrl = getString("actionUrl"),
            actionTitle = getLocalizedString("actionTitle", useEnglish()),
            time = getTimestamp("time"),
        )
    }
}
