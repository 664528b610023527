/*
 * DisposableEffect cleanup that stops NfcReaderWithKeys on the held activity when the effect
 * leaves composition.
 */
package com.lanlaren.metroapp

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class AddCardScreenNfcDisposable(val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        onDispose()
    }
}

fun AddCardScreenNfcDisposable.onDispose() {
    NfcReaderWithKeys.stop(activity)
}
