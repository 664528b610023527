package com.lanlaren.metroapp

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Line names follow the "translate names" setting, as on the map; alert texts follow the app
 * language.
 */
class LinesViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val prefs = application.getSharedPreferences("app_settings", Application.MODE_PRIVATE)
        val settings = SettingsProvider(application)
        return LinesViewModel(
            application,
            FirestoreLinesRepository(application, useEnglish = { prefs.getBoolean("translate_toggle", false) }),
            FirestoreRepository(useEnglish = { settings.isEnglish() }),
        ) as T
    }
}
