/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Documents directly in one collection, filtered by equal fields and ordered (then by document id). */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(),
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, collectionPath, filters + (field to normalize(value)), orders)

    /** As in Firestore, documents without the field are left out. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, collectionPath, filters, orders + (field to direction))

    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> =
        Tasks.forResult(db.querySnapshot(this, fromCache = source == Source.CACHE))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ db.querySnapshot(this, fromCache = false) }, { it.content }, listener)
}
