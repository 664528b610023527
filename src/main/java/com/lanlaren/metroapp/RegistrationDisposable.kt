package com.lanlaren.metroapp

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

/**
 * A helper class that wraps a [Ref.ObjectRef] with [ListenerRegistration] and
 * removes the registration, if any, when disposed.
 *
 * @property registration The [Ref.ObjectRef] holding the listener registration
 */
class RegistrationDisposable (
    private val registration: Ref.ObjectRef<ListenerRegistration?>,
) : DisposableEffectResult {
    override fun dispose() {
        // element stays null until a registration is stored, so disposing before any listener was
        // attached does nothing.
        registration.element?.remove()
    }
}
