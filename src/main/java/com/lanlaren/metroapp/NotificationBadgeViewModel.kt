package com.lanlaren.metroapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class NotificationBadgeViewModel @Inject constructor(
    application: Application,
    private val repository: MetroApiRepository
) : AndroidViewModel(application) {

    private val prefs: SharedPreferences =
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _lastSeenAt = MutableStateFlow(loadLastSeen())

    val unreadCount: StateFlow<Int> = combine(
        repository.messages,
        _lastSeenAt
    ) { messages, lastSeen ->
        messages.count { it.type != "other" && it.parsedDate > lastSeen }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    fun markAllSeen() {
        val now = Instant.now()
        prefs.edit().putString(KEY_LAST_SEEN, now.toString()).apply()
        _lastSeenAt.value = now
    }

    private fun loadLastSeen(): Instant {
        val str = prefs.getString(KEY_LAST_SEEN, null) ?: return Instant.EPOCH
        return try {
            Instant.parse(str)
        } catch (_: Exception) {
            Instant.EPOCH
        }
    }

    companion object {
        private const val PREFS = "badge_prefs"
        private const val KEY_LAST_SEEN = "last_seen_at"
    }
}
