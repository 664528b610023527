/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. See FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import com.google.gson.Gson

/** A document as read. Typed getters throw when the field holds another type, as Firestore does. */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
    val metadata: SnapshotMetadata,
) {
    val id: String get() = reference.id

    /** A copy of the fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>? get() = deepCopy(fields) as Map<String, Any?>?

    internal val content: Any? get() = reference.path to fields

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = deepCopy(fields?.get(field))

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun getGeoPoint(field: String): GeoPoint? = typed(field)

    /** Maps the fields onto a class with Gson (field names as keys); null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Gson().run { fromJson(toJsonTree(it), valueType) } }

    private inline fun <reified T> typed(field: String): T? {
        val value = fields?.get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
