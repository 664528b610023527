package com.lanlaren.metroapp

import android.content.Context

/**
 * The passcode that guards the cards tab, kept in "app_settings": "use_pin" switches the lock on
 * (MainScreen reads it), "pin_code" holds the digits.
 */
internal object Passcode {
    const val LENGTH = 5

    private const val PREFS_NAME = "app_settings"
    private const val KEY_USE_PIN = "use_pin"
    private const val KEY_PIN_CODE = "pin_code"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_USE_PIN, false)

    /** True only for the stored code; with none stored nothing matches. */
    fun matches(context: Context, code: String): Boolean =
        prefs(context).getString(KEY_PIN_CODE, null)?.let { it == code } ?: false

    /** Stores a new code and switches the lock on; used both to create and to change it. */
    fun enable(context: Context, code: String) {
        prefs(context).edit().putString(KEY_PIN_CODE, code).putBoolean(KEY_USE_PIN, true).apply()
    }

    fun disable(context: Context) {
        prefs(context).edit().remove(KEY_PIN_CODE).putBoolean(KEY_USE_PIN, false).apply()
    }
}
