package com.lanlaren.metroapp

/**
 * Хранилище карт, потребляемое [PodorozhnikBackfill]: чтение всех карт
 * пользователя и запись признака Подорожника для одной карты.
 */
interface PodorozhnikCardStore {
    suspend fun loadCards(uid: String): List<StoredCardRef>
    /**
     * Backfill calls this only with a definite true or false, never for Unknown.
     */
    suspend fun setPodorozhnik(uid: String, cardId: String, value: Boolean)
}
