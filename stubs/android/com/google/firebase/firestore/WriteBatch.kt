/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** Writes applied together by commit(): all of them, or none if one fails. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions = SetOptions.OVERWRITE): WriteBatch =
        apply { writes += setWrite(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += updateWrite(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        apply { writes += updateWrite(documentRef, fieldsOf(field, value, moreFieldsAndValues)) }

    fun delete(documentRef: DocumentReference): WriteBatch = apply { writes += deleteWrite(documentRef) }

    fun commit(): Task<Void> = db.commit(writes.toList())
}
