/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. See FirebaseAuth.kt.
 */
package com.google.firebase.auth

object GoogleAuthProvider {
    /** Only the id token counts; the access token is ignored. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
