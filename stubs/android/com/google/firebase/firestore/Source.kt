/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

/** Where a get() reads from. All three read the same in-memory store; CACHE marks the result isFromCache. */
enum class Source { DEFAULT, SERVER, CACHE }
