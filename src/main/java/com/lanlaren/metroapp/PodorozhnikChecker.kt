package com.lanlaren.metroapp

/**
 * Проверяет, является ли карта с номером [cardNumber] Подорожником.
 *
 * [PodorozhnikCheckResult.Unknown] означает, что проверка не дала ответа,
 * и не равен [PodorozhnikCheckResult.NotPodorozhnik].
 */
interface PodorozhnikChecker {
    /**
     * Return Unknown when there is no answer, because NotPodorozhnik gets stored permanently.
     */
    suspend fun check(cardNumber: String): PodorozhnikCheckResult
}
