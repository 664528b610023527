package com.lanlaren.metroapp

import android.content.Context

internal class OfferToSaveAction(
    private val context: Context,
    private val state: AuthUiState,
) {
    suspend operator fun invoke(): Boolean {
        // The email is trimmed, but the password is saved exactly as typed.
        val email = state.email.trim()
        val password = state.password
        return PasswordCredentials.save(context, email, password)
    }
}

/** Offers the form's e-mail and password to the password manager; false when nothing was saved. */
suspend fun saveCredentials(context: Context, state: AuthUiState): Boolean = OfferToSaveAction(context, state)()
