package com.lanlaren.metroapp

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * A helper class that wraps a [SharedPreferences.OnSharedPreferenceChangeListener] and
 * unregisters it when disposed.
 *
 * @property sharedPrefs The [SharedPreferences] to which the listener is registered
 * @property listener The listener to unregister
 */
class SharedPrefsListenerDisposableAlt(
    private val sharedPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * SharedPreferences keeps listeners only weakly, so this holder also keeps the listener
     * reachable until the effect leaves composition.
     */
    override fun dispose() = sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
}
