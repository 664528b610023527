package com.lanlaren.metroapp

private const val LOG_TAG = "PodorozhnikLkp"

internal val LKP_BASE_URL = System.getProperty("metroapp.url.podorozhnik") ?: "https://podorozhnik.spb.ru/api/"

internal const val SBP_PAYLOAD_HOST = "qr.nspk.ru"

internal const val LKP_EB_TICKET_TYPE_ID = 152
internal const val LKP_PAYMENT_TICKET_TYPE_ID = 252

internal const val LKP_NOT_RECHARGEABLE_ERROR_ID = 1200
internal const val FALLBACK_MIN_RUB = 40
internal const val FALLBACK_MAX_RUB = 5000

/** Оставляет в номере только цифры. */
fun normalizeCardNumber(number: String): String = number.filter { it.isDigit() }

/** Первые 4 + … + последние 4, либо "****", если номер короче 9 цифр (включая пустой). */
fun maskCardNumber(number: String): String {
    val digits = normalizeCardNumber(number)
    // Up to 8 digits are fully hidden, since 4 plus 4 would reveal all of them. Example: "1234
    // 5678 9012" gives "1234…9012".
    if (digits.length <= 8) return "****"
    return digits.take(4) + "…" + digits.takeLast(4)
}

/**
 * True, когда последняя цифра [number] (после удаления нецифровых символов)
 * совпадает с контрольной цифрой Luhn для остальных цифр.
 */
fun isLuhnValid(number: String): Boolean {
    val digits = normalizeCardNumber(number)
    // A check digit needs at least one payload digit before it.
    if (digits.length < 2) return false
    val check = NfcUtils.computeLuhnCheckDigit(digits.dropLast(1))
    return check == digits.last()
}

/** Отладочный вывод отключён. */
internal fun debugLog(message: String) {}
