/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
    val metadata: SnapshotMetadata,
) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    internal val content: Any? get() = documents.map { it.content }

    fun size(): Int = documents.size

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}
