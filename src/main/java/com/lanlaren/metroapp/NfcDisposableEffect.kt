package com.lanlaren.metroapp

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class NfcDisposableEffect(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // Errors are ignored so that closing the screen never throws.
        try {
            NfcReaderWithKeys.clearState()
            // State is cleared even when activity is null; stop needs an activity.
            activity?.let { NfcReaderWithKeys.stop(it) }
        } catch (e: Exception) {
            // Игнорируем ошибки при закрытии экрана
        }
    }
}
