/*
 * Limits server reads of schema data to once per Moscow-time slot at 7:00, 15:00 and 21:00, and
 * wraps Firestore reads in cache and server fallbacks. SchemaSyncPolicy keeps, for each key, the
 * time of the last server fetch in SharedPreferences; a refresh is due when that time is before
 * the start of the latest slot that has passed. Query.getScheduled reads from the server when a
 * refresh is due and otherwise reads the cache, going to the server if the cache fails or is
 * empty. DocumentReference.getCacheFirst reads one document from the cache first and involves no
 * timestamps.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Серверный батч грузим только если наступил новый слот (7:00, 15:00, 21:00 МСК)
 * с момента последнего успешного fetch по этому ключу.
 */
object SchemaSyncPolicy {

    private const val TAG = "SchemaSyncPolicy"

    private const val PREFS_NAME = "schema_sync_prefs"
    /**
     * Each key stores its own timestamp under this prefix, so keys refresh independently.
     */
    private const val KEY_PREFIX = "last_server_fetch_"

    const val STATIONS = "stations"
    const val LINES = "lines"
    const val SEGMENTS = "segments"
    const val DISTRICTS = "Districts"
    const val NUMBERS = "Numbers"
    const val STATION_HINTS = "stationHints"

    /**
     * Builds a separate key for each station, so each station's exits have their own refresh
     * timestamp.
     */
    fun exitsKey(stationId: String) = "exits_$stationId"

    /**
     * Holds four of the keys; SEGMENTS, STATION_HINTS and exits keys are not in this list.
     */
    val MAP_CACHE_KEYS: List<String> = listOf(STATIONS, LINES, DISTRICTS, NUMBERS)

    /**
     * Slot times are read in Moscow time whatever the device's time zone.
     */
    private val ZONE = ZoneId.of("Europe/Moscow")

    /**
     * Must stay in ascending order: lastOrNull picks the latest slot not after now, and
     * SLOTS.last() is used as the previous day's final slot.
     */
    private val SLOTS = listOf(
        LocalTime.of(7, 0),
        LocalTime.of(15, 0),
        LocalTime.of(21, 0),
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Момент самого свежего слота, который уже прошёл (≤ сейчас по МСК). */
    fun lastSlotStartMillis(nowMillis: Long = System.currentTimeMillis()): Long {
        val nowZdt = Instant.ofEpochMilli(nowMillis).atZone(ZONE)
        val date = nowZdt.toLocalDate()
        val timeOfDay = nowZdt.toLocalTime()
        // Example: at 16:30 Moscow time this picks 15:00 today; at 06:00 no slot matches, so the
        // else branch returns 21:00 of the previous day.
        val slotOfDay = SLOTS.lastOrNull { timeOfDay >= it }
        return if (slotOfDay != null) {
            date.atTime(slotOfDay).atZone(ZONE).toInstant().toEpochMilli()
        } else {
            val yesterday = date.minusDays(1)
            yesterday.atTime(SLOTS.last()).atZone(ZONE).toInstant().toEpochMilli()
        }
    }

    fun isRefreshDue(context: Context, key: String): Boolean {
        val lastMillis = prefs(context).getLong(KEY_PREFIX + key, 0L)
        val lastSlot = lastSlotStartMillis()
        // A key that was never fetched reads 0, which is before any slot, so it is always due;
        // fetched at 14:00 and now 15:10 gives a last slot of 15:00, which is later, so it is due.
        return lastMillis < lastSlot
    }

    /** When the data under [key] last came from the server; 0 when it never did. */
    fun lastFetchedMillis(context: Context, key: String): Long = prefs(context).getLong(KEY_PREFIX + key, 0L)

    /**
     * Stores the actual fetch time rather than the slot start; any time at or after the slot start
     * keeps isRefreshDue false until the next slot begins.
     */
    fun markFetched(context: Context, key: String) {
        prefs(context).edit()
            .putLong(KEY_PREFIX + key, System.currentTimeMillis())
            .apply()
    }
}

/** Schema read: scheduled server refresh, otherwise Firestore cache, then empty-cache → server. */
fun Query.getScheduled(
    context: Context,
    key: String,
    allowEmptyCache: Boolean = false,
    onSuccess: (QuerySnapshot) -> Unit,
    onFailure: (Exception) -> Unit,
) {
    // Server read; on failure it falls back to the cache and reports the original server error
    // only if the cache read also fails.
    fun fromServer() {
        get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.metadata.isFromCache) {
                    // Firestore's default get() can answer from the cache, so only a snapshot that
                    // really came from the server moves the timestamp forward and ends the due
                    // state.
                    SchemaSyncPolicy.markFetched(context, key)
                }
                // Snapshots served from the cache are still passed to the caller.
                onSuccess(snapshot)
            }
            .addOnFailureListener { e ->
                get(Source.CACHE)
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener { onFailure(e) }
            }
    }

    // When a refresh is due, the cache is skipped completely.
    if (SchemaSyncPolicy.isRefreshDue(context, key)) {
        Log.i("SchemaSyncPolicy", "[$key] refresh from server")
        fromServer()
        return
    }

    get(Source.CACHE)
        .addOnSuccessListener { snapshot ->
            if (!snapshot.isEmpty || allowEmptyCache) {
                // A cache hit does not change the fetch timestamp; an empty result counts as a hit
                // only when allowEmptyCache is set.
                onSuccess(snapshot)
            } else {
                // An empty cache goes to the server, which can then mark the key as fetched.
                fromServer()
            }
        }
        .addOnFailureListener { fromServer() }
}

/** Single schema doc: cache first, server on miss/error/empty. */
fun DocumentReference.getCacheFirst(
    onSuccess: (DocumentSnapshot) -> Unit,
    onFailure: (Exception) -> Unit,
) {
    get(Source.CACHE)
        .addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                // Only a document that exists in the cache counts as a hit; a missing document or
                // a failed cache read falls through to a default get().
                onSuccess(snapshot)
            } else {
                get()
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener(onFailure)
            }
        }
        .addOnFailureListener {
            get().addOnSuccessListener(onSuccess).addOnFailureListener(onFailure)
        }
}

/**
 * The same read in the form MetroRepository calls it: the query as [collection]; an empty cache
 * counts as data when [allowEmptyCache] is set.
 */
@JvmName("getScheduledFor")
fun getScheduled(
    collection: Query,
    context: Context,
    cacheKey: String,
    allowEmptyCache: Boolean = false,
    onSuccess: (QuerySnapshot) -> Unit,
    onError: (Exception) -> Unit,
) = collection.getScheduled(context, cacheKey, allowEmptyCache, onSuccess, onError)
