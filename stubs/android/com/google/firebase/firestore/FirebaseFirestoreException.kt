/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}
