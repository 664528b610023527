/*
 * Turns each message list from the repository into at most one warning banner. Warnings survive
 * only if they are under four hours old and do not match the dismissed id in shared preferences,
 * and the newest one is chosen. A later update for the same station within four hours clears the
 * banner instead. Showing a new warning starts a timer that clears it when it reaches four hours
 * old.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.Instant
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import android.content.Context

@HiltViewModel
class AlertViewModel @Inject constructor(
    application: Application,
    private val repository: MetroApiRepository
) : AndroidViewModel(application) {

    /**
     * Holds only the id of the last dismissed warning, so a new dismissal overwrites the previous
     * one.
     */
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _bannerMessage = MutableStateFlow<MetroMessage?>(null)
    val bannerMessage: StateFlow<MetroMessage?> = _bannerMessage.asStateFlow()

    private var autoClearJob: Job? = null

    init {
        viewModelScope.launch {
            repository.messages.collect { messages ->
                evaluateBanner(messages)
            }
        }
    }

    internal fun evaluateBanner(messages: List<MetroMessage>) {
        val dismissedId  = prefs.getString(KEY_DISMISSED_ID, null)
        val now          = Instant.now()

        // Example: with warnings 1h and 3h old and neither dismissed, the 1h one wins because its
        // parsedDate is latest; a 5h-old warning is dropped.
        val bannerCandidate = messages
            .filter { it.type == "warning" }
            .filter { it.id != dismissedId }
            .filter { Duration.between(it.parsedDate, now) < WARNING_TTL }
            .maxByOrNull { it.parsedDate }

        if (bannerCandidate == null) {
            clearBannerInternal()
            return
        }

        // A later update for the same station within the TTL supersedes the warning
        if (bannerCandidate.station != null) {
            // Only updates newer than the warning and under four hours after it count; updates for
            // other stations are ignored.
            val superseded = messages.any { update ->
                update.type == "update" &&
                        update.station == bannerCandidate.station &&
                        update.parsedDate > bannerCandidate.parsedDate &&
                        Duration.between(bannerCandidate.parsedDate, update.parsedDate) < WARNING_TTL
            }
            if (superseded) {
                clearBannerInternal()
                return
            }
        }

        // Re-emitting the same id keeps the running timer, so repeated lists do not restart the
        // countdown.
        if (_bannerMessage.value?.id != bannerCandidate.id) {
            _bannerMessage.value = bannerCandidate
            scheduleAutoClear(bannerCandidate.parsedDate)
        }
    }

    fun dismissBanner() {
        val current = _bannerMessage.value ?: return
        prefs.edit().putString(KEY_DISMISSED_ID, current.id).apply()
        clearBannerInternal()
    }


    internal fun clearBannerInternal() {
        autoClearJob?.cancel()
        _bannerMessage.value = null
    }

    private fun scheduleAutoClear(messageInstant: Instant) {
        autoClearJob?.cancel()
        val ageNow    = Duration.between(messageInstant, Instant.now())
        // Example: a warning 3h old waits 1h, while one already past four hours gets 0 and clears
        // at once.
        val remaining = (WARNING_TTL.minus(ageNow)).toMillis().coerceAtLeast(0L)

        autoClearJob = viewModelScope.launch {
            delay(remaining)
            clearBannerInternal()
        }
    }

    override fun onCleared() {
        super.onCleared()
        autoClearJob?.cancel()
    }

    companion object {
        private const val PREFS = "metro_alert_prefs"
        private const val KEY_DISMISSED_ID = "dismissed_warning_id"
        private val WARNING_TTL: Duration = Duration.ofHours(4)
    }
}
