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
class SharedPrefsListenerDisposableLater(
    private val sharedPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * SharedPreferences holds registered listeners only weakly; this object keeps the listener
     * reachable until the effect is disposed.
     */
    override fun dispose() = sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
}
