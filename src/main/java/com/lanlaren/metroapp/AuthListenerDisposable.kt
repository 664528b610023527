package com.lanlaren.metroapp

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

/**
 * A helper class that wraps a [FirebaseAuth.AuthStateListener] and
 * removes it when disposed.
 *
 * @property auth The [FirebaseAuth] to which the listener is registered
 * @property authListener The listener to remove
 */
class AuthListenerDisposable(
    private val auth: FirebaseAuth,
    private val authListener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
    /**
     * Removing on dispose stops FirebaseAuth from calling back into state that belongs to a
     * composition that has ended.
     */
    override fun dispose() = auth.removeAuthStateListener(authListener)
}
