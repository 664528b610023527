/*
 * Builds a NewsViewModel for any requested class, with a Firestore repository that asks the
 * settings for English through a lambda rather than a fixed value.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** News texts follow the app language. */
class NewsViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val settings = SettingsProvider(application)
        return NewsViewModel(application, FirestoreNewsRepository(useEnglish = { settings.isEnglish() })) as T
    }
}
