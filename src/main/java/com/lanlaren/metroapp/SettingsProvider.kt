/*
 * Reports whether the interface should be English, reading the private "app_settings" preferences,
 * which are opened lazily on the first call.
 */
package com.lanlaren.metroapp

import android.content.Context
import java.util.Locale

class SettingsProvider(private val context: Context) {

    private val sharedPrefs by lazy {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    /** Язык интерфейса: сохранённый выбор, иначе язык устройства (`en`, если не ru/en). */
    fun isEnglish(): Boolean {
        val language = sharedPrefs.getString(AppearanceManager.KEY_APP_LANGUAGE, null)
            ?: Locale.getDefault().language.lowercase()
                .takeIf { it == "ru" || it == "en" }
            ?: "en"
        // A saved "fr" is kept as is and gives false; with nothing saved, a device locale of "de"
        // falls back to "en" and gives true.
        return language == "en"
    }
}
