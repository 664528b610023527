/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. See FirebaseAuth.kt.
 */
package com.google.firebase.auth

sealed class AuthCredential

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential()

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential()
