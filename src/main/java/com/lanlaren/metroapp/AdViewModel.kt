/*
 * Decides whether an ad banner should show by combining a per-user ads_enabled flag in the
 * Firestore document users/{uid} with a temporary hide deadline kept both in SharedPreferences and
 * in that document's ad_last_hidden_until field. Construction runs loadUserAdSettings, which first
 * applies the cached preferences synchronously and then reconciles them with Firestore when the
 * fetch returns. Hiding the ad stores a deadline and launches restoreJob, a coroutine that turns
 * visibility back on when the deadline passes; cancelRestoreJob runs before each new schedule so
 * at most one such timer is live. The UI reads the three StateFlows, and setAdVisible filters its
 * show requests against the enable flag and the deadline.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

@HiltViewModel
class AdViewModel @Inject constructor(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _adVisible = MutableStateFlow(false)
    val adVisible: StateFlow<Boolean> = _adVisible.asStateFlow()

    private val _adsEnabledForUser = MutableStateFlow(true)
    val adsEnabledForUser: StateFlow<Boolean> = _adsEnabledForUser.asStateFlow()

    /**
     * Set true as soon as the cached preferences are applied, before the Firestore read completes;
     * until then setAdVisible refuses any request to show.
     */
    private val _isFirestoreLoaded = MutableStateFlow(false)
    val isFirestoreLoaded: StateFlow<Boolean> = _isFirestoreLoaded.asStateFlow()
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("ads_prefs", Context.MODE_PRIVATE)
    }

    /**
     * The one pending coroutine that will re-show the ad; it is replaced, never stacked, because
     * every scheduling path cancels it first.
     */
    private var restoreJob: Job? = null

    init {
        loadUserAdSettings()
    }
    private fun currentUid(): String? = auth.currentUser?.uid
    fun loadUserAdSettings() {
        val prefsHiddenUntil = prefs.getLong("ad_hidden_until", 0L)
        val prefsAdsEnabled = prefs.getBoolean("cached_ads_enabled", true)
        _adsEnabledForUser.value = prefsAdsEnabled
        if (!prefsAdsEnabled) {
            cancelRestoreJob()
            _adVisible.value = false
        } else {
            handleEffectiveHiddenUntil(prefsHiddenUntil)
        }
        _isFirestoreLoaded.value = true
        val uid = currentUid()
        // When signed out, the cached flag is reset to true for later launches, while the
        // in-memory flag keeps whatever was read from the cache on this run.
        if (uid.isNullOrBlank()) {
            prefs.edit().putBoolean("cached_ads_enabled", true).apply()
            return
        }
        val docRef = firestore.collection("users").document(uid)
        docRef.get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    // A missing user document is created with defaults via a merge, so any
                    // existing fields are not overwritten.
                    docRef.set(
                        mapOf(
                            "ads_enabled" to true,
                            "ad_last_hidden_until" to null
                        ),
                        SetOptions.merge()
                    )
                    prefs.edit().putBoolean("cached_ads_enabled", true).apply()
                    _adsEnabledForUser.value = true
                    handleEffectiveHiddenUntil(prefsHiddenUntil)
                } else {
                    val enabled = snapshot.getBoolean("ads_enabled") ?: true
                    prefs.edit().putBoolean("cached_ads_enabled", enabled).apply()
                    _adsEnabledForUser.value = enabled

                    val firestoreTimestamp = snapshot.get("ad_last_hidden_until") as? Timestamp
                    val firestoreHiddenUntilMillis = firestoreTimestamp?.toDate()?.time ?: 0L
                    // The later deadline wins, so a hide recorded on either side still holds:
                    // cached 1_000 and remote 5_000 give 5_000.
                    val effectiveHiddenUntil = max(prefsHiddenUntil, firestoreHiddenUntilMillis)

                    if (!enabled) {
                        cancelRestoreJob()
                        _adVisible.value = false
                    } else {
                        handleEffectiveHiddenUntil(effectiveHiddenUntil, docRef)
                    }
                }
            }
            .addOnFailureListener {
            }
    }
    /**
     * If the deadline is in the future, this hides the ad, persists the deadline and schedules a
     * re-show after the remaining time; for example, a deadline 30_000 ms from now gives a 30_000
     * ms delay. Otherwise it shows the ad only if ads are enabled. Both paths clear the cached
     * deadline, and they clear the Firestore field only when a document reference is passed.
     */
    private fun handleEffectiveHiddenUntil(effectiveHiddenUntil: Long, maybeDocRef: DocumentReference? = null) {
        cancelRestoreJob()
        val now = System.currentTimeMillis()
        if (effectiveHiddenUntil > now) {
            _adVisible.value = false
            prefs.edit().putLong("ad_hidden_until", effectiveHiddenUntil).apply()
            restoreJob = viewModelScope.launch {
                val delayMs = effectiveHiddenUntil - now
                delay(delayMs)
                // The enable flag is checked again when the timer fires, because it may have been
                // switched off during the wait.
                if (_adsEnabledForUser.value) _adVisible.value = true
                prefs.edit().remove("ad_hidden_until").apply()
                maybeDocRef?.update("ad_last_hidden_until", null)
            }
        } else {
            _adVisible.value = _adsEnabledForUser.value
            prefs.edit().remove("ad_hidden_until").apply()
            maybeDocRef?.update("ad_last_hidden_until", null)
        }
    }

    fun hideAdForTwoMinutes() {
        val now = System.currentTimeMillis()
        val untilMillis = now + 120_000L // 2 min
        prefs.edit().putLong("ad_hidden_until", untilMillis).apply()

        // Cancelling before launching keeps an older, shorter timer from re-showing the ad before
        // this new deadline.
        cancelRestoreJob()
        _adVisible.value = false
        restoreJob = viewModelScope.launch {
            // The delay is recomputed from the current time, so any time spent before the
            // coroutine starts is subtracted, and a non-positive delay is skipped.
            val delayMs = untilMillis - System.currentTimeMillis()
            if (delayMs > 0) delay(delayMs)

            if (_adsEnabledForUser.value) _adVisible.value = true
            prefs.edit().remove("ad_hidden_until").apply()

            val uid = currentUid() ?: return@launch
            val docRef = firestore.collection("users").document(uid)
            docRef.update("ad_last_hidden_until", null)
        }

        val uid = currentUid() ?: return
        if (uid.isBlank()) return
        val docRef = firestore.collection("users").document(uid)
        // Timestamp takes whole seconds with zero nanos, so the milliseconds are truncated:
        // 125_750 ms becomes 125 s.
        val ts = Timestamp(untilMillis / 1000, 0)
        docRef.update("ad_last_hidden_until", ts)
            .addOnFailureListener {
                // A Firestore update fails on a document that does not exist, so the fallback
                // merge-set creates the document with the deadline.
                docRef.set(mapOf("ad_last_hidden_until" to ts), SetOptions.merge())
            }
    }

    /**
     * A request to hide always results in false. A request to show succeeds only once settings are
     * loaded, ads are enabled and no cached hide deadline is still in the future.
     */
    fun setAdVisible(visible: Boolean) {
        if (!_isFirestoreLoaded.value && visible) {
            _adVisible.value = false
            return
        }
        if (!_adsEnabledForUser.value && visible) {
            _adVisible.value = false
            return
        }
        val hiddenUntil = prefs.getLong("ad_hidden_until", 0L)
        if (hiddenUntil > System.currentTimeMillis()) {
            _adVisible.value = false
        } else {
            _adVisible.value = visible
        }
    }

    /**
     * Does nothing when signed out. If the write fails, the new flag is still applied locally, but
     * enabling during an active hide period then leaves visibility unchanged and schedules no
     * re-show.
     */
    fun setAdsEnabledForUser(enabled: Boolean) {
        val uid = currentUid() ?: return
        val docRef = firestore.collection("users").document(uid)
        docRef.update("ads_enabled", enabled)
            .addOnSuccessListener {
                _adsEnabledForUser.value = enabled
                if (!enabled) {
                    cancelRestoreJob()
                    _adVisible.value = false
                } else {
                    val hiddenUntil = prefs.getLong("ad_hidden_until", 0L)
                    if (hiddenUntil > System.currentTimeMillis()) {
                        // Passing docRef means the Firestore deadline is cleared when this
                        // rescheduled timer fires.
                        handleEffectiveHiddenUntil(hiddenUntil, docRef)
                    } else {
                        _adVisible.value = true
                    }
                }
            }
            .addOnFailureListener {
                _adsEnabledForUser.value = enabled
                if (!enabled) {
                    cancelRestoreJob()
                    _adVisible.value = false
                } else {
                    val hiddenUntil = prefs.getLong("ad_hidden_until", 0L)
                    if (hiddenUntil <= System.currentTimeMillis()) {
                        _adVisible.value = true
                    }
                }
            }
    }

    /**
     * Re-reads the user document every intervalMs until ads_enabled is anything but true, or until
     * timeoutMs elapses; the defaults give roughly 30 reads over 90 s. Read errors are ignored,
     * and the loop retries after the same interval.
     */
    fun pollUntilAdsDisabled(
        intervalMs: Long = 3_000L,
        timeoutMs: Long = 90_000L,
        onDone: () -> Unit = {},
        onTimeout: () -> Unit = {}
    ) {
        val uid = currentUid() ?: return

        viewModelScope.launch {
            val docRef = firestore.collection("users").document(uid)
            val endTime = System.currentTimeMillis() + timeoutMs

            while (System.currentTimeMillis() < endTime) {
                try {
                    val snap = docRef.get().await()
                    val enabled = snap.getBoolean("ads_enabled")
                    // A missing flag counts as disabled
                    if (enabled != true) {
                        _adsEnabledForUser.value = false
                        cancelRestoreJob()
                        _adVisible.value = false
                        prefs.edit().remove("ad_hidden_until").apply()
                        // Both callbacks are invoked on the main dispatcher, so they can touch UI
                        // state directly.
                        withContext(Dispatchers.Main) { onDone.invoke() }
                        return@launch
                    }
                } catch (e: Exception) {
                }
                delay(intervalMs)
            }
            // Reached only when the deadline passes without ever seeing the flag disabled.
            withContext(Dispatchers.Main) { onTimeout.invoke() }
        }
    }
    private fun cancelRestoreJob() {
        restoreJob?.cancel()
        restoreJob = null
    }
}
