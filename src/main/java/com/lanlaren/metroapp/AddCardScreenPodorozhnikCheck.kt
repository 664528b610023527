/*
 * Suspends while the shared PodorozhnikLkpClient checks a card number, returning its result.
 */
package com.lanlaren.metroapp

suspend fun checkPodorozhnikNumber(num: String): PodorozhnikCheckResult {
    return PodorozhnikLkpClient.shared.check(num)
}
