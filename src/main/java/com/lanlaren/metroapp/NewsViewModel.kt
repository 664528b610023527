/*
 * Keeps the latest news list in a read-only StateFlow. From construction until the view model is
 * cleared, it refills the list from repo.observeNews() on the IO dispatcher. It also formats
 * publish instants for display.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NewsViewModel(
    application: Application,
    private val repo: FirestoreNewsRepository
) : AndroidViewModel(application) {

    /**
     * Starts empty, so collectors see an empty list before the first emission.
     */
    private val _newsFlow = MutableStateFlow<List<FirestoreNews>>(emptyList())
    val newsFlow: StateFlow<List<FirestoreNews>> = _newsFlow.asStateFlow()

    /**
     * An Instant carries no zone, so withZone is required to format it. The device zone is read
     * once, here.
     */
    private val formatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())

    init {
        // Слушаем Firestore только во время жизни ViewModel
        viewModelScope.launch(Dispatchers.IO) {
            // Each emission replaces the whole list rather than merging it.
            repo.observeNews().collect { list ->
                _newsFlow.value = list
            }
        }
    }

    /**
     * Renders the instant as day.month.four-digit-year, then 24-hour hours:minutes.
     */
    fun formatPublishedAt(item: FirestoreNews): String =
        formatter.format(item.publishedAtInstant)
}
