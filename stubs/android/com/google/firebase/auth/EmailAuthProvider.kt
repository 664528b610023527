/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. See FirebaseAuth.kt.
 */
package com.google.firebase.auth

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}
