package com.lanlaren.metroapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Important messages for the news tab: the list kept by [MetroApiRepository] (polling + stream),
 * and a pull-to-refresh that asks the server at once.
 */
@HiltViewModel
class AlertsViewModel @Inject constructor(
    private val repository: MetroApiRepository
) : ViewModel() {

    val messages: StateFlow<List<MetroMessage>> = repository.messages

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    fun refresh() {
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        viewModelScope.launch {
            try {
                repository.refresh()
            } finally {
                _isRefreshing.value = false
            }
        }
    }
}
