/*
 * Maps a nullable podorozhnik flag to the card style keys it allows, and turns a style key into
 * its Russian display label.
 */
package com.lanlaren.metroapp

/** Стили карт и их подписи. */
object CardStyles {
    val PODOROZHNIK = listOf("standart", "podoroznik", "ekp")
    val BSK = listOf("abx_student", "student", "lgotniy")
    val ALL = listOf("podoroznik", "student", "abx_student", "lgotniy", "ekp", "standart")

    /**
     * null means no filter and yields ALL, true yields PODOROZHNIK, false yields BSK.
     */
    fun forPodorozhnik(podorozhnik: Boolean?): List<String> = when (podorozhnik) {
        true -> PODOROZHNIK
        false -> BSK
        null -> ALL
    }

    /**
     * Any unknown key falls through to the standard label.
     */
    fun label(type: String): String = when (type) {
        "student" -> "Ученический"
        "abx_student" -> "Студенческий"
        "lgotniy" -> "Льготный"
        "ekp" -> "ЕКП"
        "podoroznik" -> "Подорожник"
        else -> "Стандартный"
    }
}
