/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. See FirebaseAuth.kt.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(private val auth: FirebaseAuth, internal val account: FirebaseAuth.Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName

    /** Checks the credential against this user and counts as a fresh sign-in. */
    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(this, credential)

    fun updatePassword(password: String): Task<Void> = auth.updatePassword(this, password)

    /** Removes the account and signs it out. */
    fun delete(): Task<Void> = auth.delete(this)
}
