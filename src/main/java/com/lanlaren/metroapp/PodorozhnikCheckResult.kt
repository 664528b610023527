package com.lanlaren.metroapp

/**
 * Результат скрининга карты на принадлежность Подорожнику.
 * Три исхода, а не два: [Unknown] НЕ означает «не подорожник» —
 * для хранения он даёт null, а не false.
 */
sealed class PodorozhnikCheckResult {
    object Podorozhnik : PodorozhnikCheckResult()
    object NotPodorozhnik : PodorozhnikCheckResult()
    data class Unknown(val reason: String) : PodorozhnikCheckResult()

    /** Значение для хранения: true / false, либо null при Unknown. */
    fun toFieldValue(): Boolean? = when (this) {
        /**
         * Unknown maps to null so the card stays unresolved and is retried, never stored as false.
         */
        Podorozhnik -> true
        NotPodorozhnik -> false
        is Unknown -> null
    }
}
