/*
 * Lines are observed once and kept as state; every new list of lines rebuilds one alert listener
 * per line, combines them into a map keyed by line id and writes it to _alertsByLine. The UI reads
 * both exposed flows.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Lines for the "current" part of the news tab, and the alerts of each line (alerts/{lineId}/items),
 * sorted for display. alertsByLine stays null until the first alerts arrive.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LinesViewModel(
    application: Application,
    linesRepository: FirestoreLinesRepository,
    private val alertsRepository: FirestoreRepository,
) : AndroidViewModel(application) {

    /**
     * Eagerly starts collecting as soon as the model is created, so lines load before any screen
     * subscribes; until the first emission the value is an empty list.
     */
    val linesFlow: StateFlow<List<Line>> = linesRepository.observeLines()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null means no alerts have arrived yet; an empty map means there are no lines, so the two
     * cases can be shown differently.
     */
    private val _alertsByLine = MutableStateFlow<Map<String, List<FirestoreAlert>>?>(null)
    val alertsByLine: StateFlow<Map<String, List<FirestoreAlert>>?> = _alertsByLine.asStateFlow()

    init {
        viewModelScope.launch {
            // flatMapLatest drops the listeners of the previous line list whenever it changes.
            // combine yields a map only after every line's flow has emitted at least once: with 3
            // lines, the first map has 3 entries. An empty line list gives an empty map at once.
            linesFlow.flatMapLatest { lines ->
                if (lines.isEmpty()) flowOf(emptyMap())
                else combine(lines.map { line ->
                    alertsRepository.observeLineAlerts(line.id).map { line.id to sortAlertsForDisplay(it) }
                }) { it.toMap() }
            }.collect { _alertsByLine.value = it }
        }
    }
}
