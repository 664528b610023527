/*
 * Starts Google sign-in and turns its result into a Firebase sign-in. The intent from
 * getSignInIntent has to be launched first, and the intent that comes back is passed to
 * signInWithIntent.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

class GoogleAuthUiClient(
    private val context: Context,
    private val googleSignInClient: GoogleSignInClient
) {
    /**
     * Awaits the Google account, then the Firebase sign-in. Any exception, such as a cancelled
     * sign-in or a Firebase failure, is printed and returns null.
     */
    suspend fun signInWithIntent(intent: Intent): AuthResult? {
        val googleSignInTask = GoogleSignIn.getSignedInAccountFromIntent(intent)
        return try {
            val account = googleSignInTask.await()

            // Only the account's ID token is passed, and the access token argument is left null.
            val credential = GoogleAuthProvider.getCredential(account.idToken, null)
            val firebaseAuth = FirebaseAuth.getInstance()
            firebaseAuth.signInWithCredential(credential).await()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getSignInIntent(): Intent {
        return googleSignInClient.signInIntent
    }
}
