/*
 * Lets a Compose DisposableEffect tear down a lifecycle observer and a broadcast receiver together
 * when the effect leaves composition.
 */
package com.lanlaren.metroapp

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScreenReceiverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val context: Context,
    private val screenReceiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means it is detached even when unregistering the receiver
        // throws.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        try {
            context.unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            // The receiver may already be unregistered
        }
    }
}
