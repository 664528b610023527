package com.lanlaren.metroapp

import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await

/**
 * [PodorozhnikCardStore] поверх Firebase Firestore.
 *
 * Карты живут в `users/{uid}/cards/{documentId}` — [StoredCardRef.id]
 * маппится на `documentId`, а [StoredCardRef.fullNumber] читается из поля
 * `fullNumber` самого документа (пустая строка, если поля нет).
 * Флаг пишется в поле `podorozhnik`.
 */
internal object FirestorePodorozhnikCardStore : PodorozhnikCardStore {

    const val FIELD = "podorozhnik"

    private fun cards(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("cards")

    /**
     * This is a one-shot read. podorozhnik is null when the field is absent or not a Boolean,
     * which is distinct from false.
     */
    override suspend fun loadCards(uid: String): List<StoredCardRef> =
        cards(uid)
            .get()
            .await()
            .documents
            .map { doc ->
                StoredCardRef(
                    id = doc.id,
                    fullNumber = doc.getString("fullNumber").orEmpty(),
                    podorozhnik = doc.get(FIELD) as? Boolean,
                )
            }

    /**
     * update() fails when the card document does not exist, and await() rethrows that failure to
     * the caller.
     */
    override suspend fun setPodorozhnik(uid: String, cardId: String, value: Boolean) {
        cards(uid).document(cardId).update(FIELD, value).await()
    }
}
