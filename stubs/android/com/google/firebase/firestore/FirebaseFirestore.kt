/*
 * Stand-in for the Firebase Cloud Firestore SDK (com.google.firebase:firebase-firestore), written for
 * this project from the app's own call sites; no code of the real SDK. It is a working in-memory
 * database for one process: documents, collections and subcollections, queries, snapshot listeners
 * and batches. Tasks are real, already completed com.google.android.gms.tasks.Tasks; snapshot
 * listeners are called on the main thread (Handler on the main Looper), first at once and then after
 * every write that changes what they see, until ListenerRegistration.remove().
 *
 * Seed: when the database is first created (getInstance()), and on resetForTests(), it loads the
 * JSON file named by the system property `metroapp.firestore.seed`, if set. Format: one object whose
 * keys are document paths and whose values are the documents' fields:
 *
 *   { "lines/1": { "name": "Line 1", "color": "#D6083B", "orderIndex": 1 },
 *     "stationHints/s1/exits/1": { "mapCoords": { "__geopoint": [59.93, 30.36] } },
 *     "news/n1": { "title": "Hello", "time": { "__timestamp": "2025-01-01T00:00:00Z" } } }
 *
 * Numbers without a fraction or exponent become Long, the others Double; an object that is exactly
 * {"__timestamp": ISO-8601 instant} becomes a com.google.firebase.Timestamp and exactly
 * {"__geopoint": [lat, lng]} a GeoPoint; other objects are maps and arrays lists.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    private val lock = Any()
    /** Full document path -> fields. Stored maps are never changed in place; a write replaces them. */
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    init {
        loadSeed()
    }

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, document = false))

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun documentSnapshot(ref: DocumentReference, fromCache: Boolean): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, docs[ref.path], SnapshotMetadata(fromCache)) }

    internal fun querySnapshot(query: Query, fromCache: Boolean): QuerySnapshot = synchronized(lock) {
        val prefix = query.collectionPath + "/"
        val metadata = SnapshotMetadata(fromCache)
        val order = Comparator<Map.Entry<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in query.orders) {
                val c = compareFieldValues(a.value[field], b.value[field])
                if (c != 0) return@Comparator if (direction == Query.Direction.DESCENDING) -c else c
            }
            a.key.compareTo(b.key)
        }
        val found = docs.subMap(prefix, prefix + '\uffff').entries
            .filter { (path, data) ->
                path.indexOf('/', prefix.length) < 0 &&
                    query.filters.all { (field, value) -> data.containsKey(field) && valuesEqual(data[field], value) } &&
                    query.orders.all { (field, _) -> data.containsKey(field) }
            }
            .sortedWith(order)
        QuerySnapshot(found.map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data, metadata) }, metadata)
    }

    /** Applies the writes all together or, if one fails (update of a missing document), not at all. */
    internal fun commit(writes: List<Write>): Task<Void> {
        try {
            synchronized(lock) {
                val staged = LinkedHashMap<String, Map<String, Any?>?>()
                for ((path, change) in writes) staged[path] = change(if (path in staged) staged[path] else docs[path])
                for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
                watches.toList().forEach { it.refresh(initial = false) }
            }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        return Tasks.forResult(null)
    }

    internal fun <S : Any> watch(compute: () -> S, content: (S) -> Any?, listener: EventListener<S>): ListenerRegistration =
        synchronized(lock) { Watch(compute, content, listener).also { watches += it; it.refresh(initial = true) } }

    private inner class Watch<S : Any>(
        val compute: () -> S,
        val content: (S) -> Any?,
        val listener: EventListener<S>,
    ) : ListenerRegistration {
        @Volatile var removed = false
        private var last: Any? = null

        fun refresh(initial: Boolean) {
            val snapshot = compute()
            val now = content(snapshot)
            if (!initial && now == last) return
            last = now
            Handler(Looper.getMainLooper()).post { if (!removed) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            removed = true
            synchronized(lock) { watches.remove(this) }
        }
    }

    private fun loadSeed() {
        val name = System.getProperty(SEED_PROPERTY)?.takeIf { it.isNotBlank() } ?: return
        val root = File(name).reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonObject
        for ((path, fields) in root.entrySet()) {
            @Suppress("UNCHECKED_CAST")
            docs[checkPath(path, document = true)] = fromJson(fields) as? Map<String, Any?>
                ?: throw IllegalArgumentException("Seed entry $path is not an object")
        }
    }

    companion object {
        const val SEED_PROPERTY = "metroapp.firestore.seed"

        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        /** Tests: drop every document and listener, then load the seed file again. */
        @JvmStatic
        fun resetForTests() = with(shared) {
            synchronized(lock) {
                watches.forEach { it.removed = true }
                watches.clear()
                docs.clear()
                loadSeed()
            }
        }
    }
}

/** A write: the document path and the change from its old fields (null: missing) to the new (null: deleted). */
internal typealias Write = Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>

internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} path: '$path'"
    }
    return path
}

/** Stores values as Firestore does: integers as Long, decimals as Double, Date as Timestamp, containers copied. */
internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Timestamp, is GeoPoint, is DocumentReference -> value
    is Long, is Int, is Short, is Byte -> value.toLong()
    is Double, is Float -> value.toDouble()
    is FieldValue -> value.resolve()
    is Date -> Timestamp(value)
    is Enum<*> -> value.name
    is Map<*, *> -> LinkedHashMap<String, Any?>().apply { value.forEach { (k, v) -> put(k.toString(), normalize(v)) } }
    is Collection<*> -> value.map(::normalize)
    is Array<*> -> value.map(::normalize)
    else -> throw IllegalArgumentException("Unsupported value type for Firestore: ${value.javaClass.name}")
}

/** The fields of a set/add/update argument: a map, or an object turned into one field by field. */
@Suppress("UNCHECKED_CAST")
internal fun toFields(data: Any): Map<String, Any?> =
    (if (data is Map<*, *>) normalize(data) else fromJson(com.google.gson.Gson().toJsonTree(data))) as Map<String, Any?>

internal fun deepCopy(value: Any?): Any? = when (value) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().apply { value.forEach { (k, v) -> put(k as String, deepCopy(v)) } }
    is List<*> -> value.mapTo(ArrayList(), ::deepCopy)
    else -> value
}

internal fun deepMerge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
    LinkedHashMap(old).apply {
        for ((k, v) in new) {
            val o = get(k)
            @Suppress("UNCHECKED_CAST")
            put(k, if (o is Map<*, *> && v is Map<*, *>) deepMerge(o as Map<String, Any?>, v as Map<String, Any?>) else v)
        }
    }

internal fun valuesEqual(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Firestore's order of values: null, booleans, numbers, timestamps, strings, references, geopoints, lists, maps. */
internal fun compareFieldValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4
        is DocumentReference -> 5; is GeoPoint -> 6; is List<*> -> 7; else -> 8
    }
    val ra = rank(a)
    val rb = rank(b)
    if (ra != rb) return ra.compareTo(rb)
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is GeoPoint -> compareValuesBy(a, b as GeoPoint, { it.latitude }, { it.longitude })
        else -> 0
    }
}

/** JSON (seed files, objects given to set) to stored values; see the file header for the format. */
internal fun fromJson(e: JsonElement): Any? = when {
    e.isJsonNull -> null
    e.isJsonArray -> e.asJsonArray.map(::fromJson)
    e.isJsonPrimitive -> e.asJsonPrimitive.let { p ->
        when {
            p.isBoolean -> p.asBoolean
            p.isString -> p.asString
            else -> p.asString.let { s -> if (s.any { it in ".eE" }) s.toDouble() else s.toLongOrNull() ?: s.toDouble() }
        }
    }
    else -> e.asJsonObject.let { o ->
        when {
            o.size() == 1 && o.has("__timestamp") ->
                Instant.parse(o["__timestamp"].asString).let { Timestamp(it.epochSecond, it.nano) }
            o.size() == 1 && o.has("__geopoint") ->
                o["__geopoint"].asJsonArray.let { GeoPoint(it[0].asDouble, it[1].asDouble) }
            else -> LinkedHashMap<String, Any?>().apply { o.entrySet().forEach { (k, v) -> put(k, fromJson(v)) } }
        }
    }
}
