/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. See FirebaseAuth.kt.
 */
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** errorCode is one of the ERROR_* codes the sign-in service reports. */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** Badly formatted e-mail, wrong password or missing token. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** Password shorter than 6 characters. */
class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthInvalidCredentialsException(errorCode, message)

/** No account for the e-mail, or the credential belongs to another user. */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** The e-mail already has an account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** Password change or deletion without a sign-in in the last 5 minutes. */
class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
