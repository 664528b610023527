/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** serverTimestamp() is stored as Timestamp.now() at the time of the write. */
abstract class FieldValue internal constructor() {
    internal abstract fun resolve(): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            override fun resolve(): Any? = Timestamp.now()
        }
    }
}
