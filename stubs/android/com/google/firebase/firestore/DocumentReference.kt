/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(db, checkPath("$path/$collectionPath", document = false))

    /** Source.CACHE answers from the same store, with metadata.isFromCache = true. */
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> =
        Tasks.forResult(db.documentSnapshot(this, fromCache = source == Source.CACHE))

    fun set(data: Any): Task<Void> = db.commit(listOf(setWrite(this, data, SetOptions.OVERWRITE)))

    fun set(data: Any, options: SetOptions): Task<Void> = db.commit(listOf(setWrite(this, data, options)))

    /** Fails with FirebaseFirestoreException (NOT_FOUND) when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(updateWrite(this, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        db.commit(listOf(updateWrite(this, fieldsOf(field, value, moreFieldsAndValues))))

    fun delete(): Task<Void> = db.commit(listOf(deleteWrite(this)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.documentSnapshot(this, fromCache = false) }, { it.content }, listener)
}

internal fun setWrite(ref: DocumentReference, data: Any, options: SetOptions): Write {
    val fields = toFields(data)
    return ref.path to { old: Map<String, Any?>? -> if (options.merge && old != null) deepMerge(old, fields) else fields }
}

internal fun updateWrite(ref: DocumentReference, data: Map<String, Any?>): Write {
    val fields = toFields(data)
    return ref.path to { old: Map<String, Any?>? ->
        if (old == null) {
            throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        LinkedHashMap(old).apply { putAll(fields) }
    }
}

internal fun deleteWrite(ref: DocumentReference): Write = ref.path to { _: Map<String, Any?>? -> null }

internal fun fieldsOf(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
    require(more.size % 2 == 0) { "Fields and values must come in pairs" }
    return LinkedHashMap<String, Any?>().apply {
        put(field, value)
        // Each extra field must be a String here. The real SDK also accepts FieldPath objects in
        // these pairs; here a FieldPath fails this cast.
        for (i in more.indices step 2) put(more[i] as String, more[i + 1])
    }
}
