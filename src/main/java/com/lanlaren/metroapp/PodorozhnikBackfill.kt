package com.lanlaren.metroapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Однократная миграция существующих карт: проставляет признак Подорожника
 * тем картам, где он ещё null. Карты с уже известным значением не трогает.
 *
 * Между запросами к [checker] выдерживается пауза [pauseMs].
 */
class PodorozhnikBackfill(
    private val checker: PodorozhnikChecker,
    private val store: PodorozhnikCardStore,
    private val flags: BackfillFlagStore,
    private val pauseMs: Long = 400L,
) {

    /**
     * Заполнить признак Подорожника для всех карт пользователя с неизвестным
     * значением.
     *
     * Возвращает true, если флаг проставлен и миграция больше не нужна
     * (в т.ч. она уже была выполнена ранее); false — если были карты с
     * неизвестным результатом или ошибкой записи, — в этом случае флаг
     * НЕ ставится, а уже разобранные карты при следующем запуске
     * отфильтруются по podorozhnik != null.
     */
    suspend fun run(uid: String): Boolean {
        if (flags.isDone(uid)) return true

        var allResolved = true
        var first = true
        for (ref in store.loadCards(uid)) {
            if (ref.podorozhnik != null) continue
            // The pause runs only between checker calls. Already-known cards are skipped without
            // waiting, and the first check starts immediately.
            if (!first) delay(pauseMs)
            first = false

            val value = checker.check(ref.fullNumber).toFieldValue()
            // An Unknown result leaves the card null, so it is checked again on the next run.
            if (value == null) {
                allResolved = false
                continue
            }
            try {
                store.setPodorozhnik(uid, ref.id, value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                allResolved = false
            }
        }
        // The done flag is set only when every null card got a stored value. Otherwise the
        // remaining null cards are retried next time.
        if (allResolved) flags.setDone(uid, true)
        return allResolved
    }
}
