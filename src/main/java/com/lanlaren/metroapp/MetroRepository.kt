/*
 * Loads metro map data from Firestore collections and turns each document into an app model,
 * accepting fields stored as numbers, strings or timestamps. Most loaders call getScheduled with a
 * SchemaSyncPolicy key and pass results to a callback, falling back to an empty list or map on
 * error. loadSegmentDurations wraps the same flow in a suspend call. loadExitsForAllStations
 * instead queries Firestore directly and sends one subquery per hint document. Names switch to
 * their _en fields by the translate_toggle preference, while annotations, addInfo and exit streets
 * follow the app language. A JSON file keeps a snapshot of stations, lines, districts and line
 * numbers, tagged by language and toggle so that a snapshot saved under other settings is ignored.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Needs a Context for shared preferences, the files directory and getScheduled. Mapping state
 * lives only in per-call locals, while db and gson are created once per instance.
 */
class MetroRepository(private val context: Context) {

    /**
     * Shared Firestore handle for stations and segments; several other loaders call
     * FirebaseFirestore.getInstance() themselves instead.
     */
    private val db = FirebaseFirestore.getInstance()

    /**
     * Created on first access, so constructing the repository does not open preferences; the
     * translate, language and cacheKey getters all read through it.
     */
    private val sharedPrefs by lazy {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    // numeric-aware comparator that prefers parsed integer when both strings parse as numbers,
    // otherwise compares numbers which parse before non-numbers, otherwise falls back to string compare
    private val numericStringComparator: Comparator<String> = Comparator { a, b ->
        val ai = a.toIntOrNullSafe()
        val bi = b.toIntOrNullSafe()
        // Example: "2" vs "10" compares 2 with 10 and gives a negative result, whereas plain
        // string order would put "10" first; "3" vs "A" gives -1, so numeric entries lead.
        when {
            ai != null && bi != null -> ai.compareTo(bi)
            ai != null -> -1
            bi != null -> 1
            else -> a.compareTo(b)
        }
    }

    /**
     * Thin wrapper over toIntOrNull: text with non-digits such as "12a", blank text and values
     * outside Int range give null, while a sign such as "-3" parses.
     */
    private fun String.toIntOrNullSafe(): Int? = this.toIntOrNull()

    // Numeric-aware multi-part station id comparator (parts separated by "-")
    private val stationIdComparator: Comparator<String> = Comparator { a, b ->
        val pa = a.split("-")
        val pb = b.split("-")
        // Compares part by part up to the shorter list. Example "2-10" vs "2-9": the first parts 2
        // and 2 tie, then 10 vs 9 is positive, so "2-9" sorts first, unlike a plain string
        // compare.
        val minLen = minOf(pa.size, pb.size)
        for (i in 0 until minLen) {
            val aInt = pa[i].toIntOrNull()
            val bInt = pb[i].toIntOrNull()
            val cmp = when {
                aInt != null && bInt != null -> aInt.compareTo(bInt)
                // A numeric part sorts before a text part at the same position, so "5" precedes
                // "A"; two text parts fall back to string order.
                aInt != null -> -1
                bInt != null -> 1
                else -> pa[i].compareTo(pb[i])
            }
            // The first differing part decides the order; later parts are not inspected.
            if (cmp != 0) return@Comparator cmp
        }
        // When all shared parts are equal, the id with fewer parts comes first, so "4" precedes
        // "4-1".
        pa.size.compareTo(pb.size)
    }

    // read from preferences on every access
    private val translateNames: Boolean
        get() = sharedPrefs.getBoolean("translate_toggle", false)

    /**
     * Uses the stored app language when present. Otherwise it uses the system language, with
     * anything other than en, ru or zh treated as en. The getter returns true only for en or zh,
     * so a stored value of ru, or any other code, gives false and keeps the base fields.
     */
    private val isForeign: Boolean
        get() {
            var lang = sharedPrefs.getString(AppearanceManager.KEY_APP_LANGUAGE, null)
            if (lang == null) {
                lang = Locale.getDefault().language.lowercase()
                if (lang != "en" && lang != "ru" && lang != "zh") lang = "en"
            }
            return lang == "en" || lang == "zh"
        }

    private val gson = Gson()
    /**
     * A new File is built on each access; there is one file for all language settings, and each
     * save overwrites it.
     */
    private val cacheFile: File get() = File(context.filesDir, "metro_map_cache.json")

    /**
     * Combines language and toggle, e.g. "ru_true" or "en_false". Without a stored language, only
     * ru is kept from the system locale; every other system language, zh included, becomes en
     * here.
     */
    private val cacheKey: String
        get() {
            var lang = sharedPrefs.getString(AppearanceManager.KEY_APP_LANGUAGE, null)
            if (lang == null) {
                val sysLang = Locale.getDefault().language.lowercase()
                lang = if (sysLang == "ru") "ru" else "en"
            }
            // Both parts are read at call time, so the key reflects preferences at the moment of
            // each load or save.
            return "${lang}_${sharedPrefs.getBoolean("translate_toggle", false)}"
        }

    // ---------------- Stations ----------------
    /// <summary>
    /// Загружает список станций метро из коллекции "stations".
    /// В зависимости от настройки translate_toggle берёт русское или английское имя.
    /// Для transferName действует та же логика; annotation и addInfo берутся по языку приложения.
    /// </summary>
    fun getStations(onComplete: (List<Station>) -> Unit) {
        val ref = db.collection("stations")
        // On success onComplete gets the mapped stations; the onError branch hands it an empty
        // list after logging.
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.STATIONS,
            onSuccess = { snapshot ->
                val stations = mutableListOf<Station>()

                for (doc in snapshot.documents) {
                    // Each document is mapped on its own. One that throws is logged and skipped,
                    // so the list can be shorter than the snapshot.
                    try {
                        // Prefers an explicit id field and falls back to the Firestore document id
                        // when that field is absent.
                        val id = doc.getString("id") ?: doc.id

                        // translateNames and isForeign are getters, so preferences are re-read for
                        // every document. With the toggle on, a missing name_en falls back to
                        // name.
                        val name = if (translateNames) doc.getString("name_en") ?: doc.getString("name") else doc.getString("name")
                        val transferName = if (translateNames) doc.getString("transferName_en") ?: doc.getString("transferName") else doc.getString("transferName")
                        val annotation = if (isForeign) doc.getString("annotation_en") ?: doc.getString("annotation") else doc.getString("annotation")

                        val lineId = doc.getString("lineId") ?: ""
                        val openHours = doc.getString("openHours") ?: ""
                        val addInfo = if (isForeign) doc.getString("addInfo_en") ?: doc.getString("addInfo") else doc.getString("addInfo")

                        // addInfoDeadline
                        val addInfoDeadline: Long? = when (val o = doc.get("addInfoDeadline")) {
                            is Timestamp -> o.toDate().time
                            is Number -> normalizeToEpochMillis(o.toLong())
                            is String -> o.toLongOrNull()?.let { normalizeToEpochMillis(it) }
                            else -> null
                        }

                        // Map coordinates accept numbers or numeric strings; a missing or
                        // unparsable value becomes 0f, placing the station at the origin.
                        val x = when (val o = doc.get("x")) {
                            is Number -> o.toFloat()
                            is String -> o.toFloatOrNull() ?: 0f
                            else -> 0f
                        }

                        val y = when (val o = doc.get("y")) {
                            is Number -> o.toFloat()
                            is String -> o.toFloatOrNull() ?: 0f
                            else -> 0f
                        }

                        val transferGroupId = doc.getString("transferGroupId")

                        // Unlike x and y, display coordinates stay null when absent or unparsable,
                        // so an unset override stays distinct from zero.
                        val displayX = when (val o = doc.get("displayX")) {
                            is Number -> o.toFloat()
                            is String -> o.toFloatOrNull()
                            else -> null
                        }
                        val displayY = when (val o = doc.get("displayY")) {
                            is Number -> o.toFloat()
                            is String -> o.toFloatOrNull()
                            else -> null
                        }

                        // Latitude accepts any numeric type or numeric string, whereas longitude
                        // below is read through getDouble only.
                        val latitude = when (val o = doc.get("latitude")) {
                            is Double -> o
                            is Number -> o.toDouble()
                            is String -> o.toDoubleOrNull()
                            else -> null
                        }
                        val longitude = doc.getDouble("longitude")

                        val textPlaceStr = doc.getString("textPlace") ?: "RIGHT"
                        // A missing field defaults to "RIGHT". An unknown or wrongly cased name
                        // makes valueOf throw, which is caught and mapped to RIGHT as well.
                        val textPlace = try {
                            TextPlace.valueOf(textPlaceStr)
                        } catch (e: Exception) {
                            TextPlace.RIGHT
                        }

                        // parse isClosed with versatility
                        val isClosed = when (val o = doc.get("isClosed")) {
                            is Boolean -> o
                            is String -> o.equals("true", ignoreCase = true)
                            is Number -> o.toInt() != 0
                            else -> false
                        }

                        // parse isVisible: default true, except explicit false (string legacy handled)
                        val isVisible = when (val o = doc.get("isVisible")) {
                            is Boolean -> o
                            is String -> !o.equals("false", ignoreCase = true)
                            is Number -> o.toInt() != 0
                            else -> true
                        }

                        // Blank values and the literal text null in any case count as absent, so
                        // "NULL" yields no exit.
                        val exit = doc.getString("exit")?.takeIf { it.isNotBlank() && it.lowercase() != "null" }

                        val transferExit = doc.getString("transferExit")?.takeIf { it.isNotBlank() && it.lowercase() != "null" }

                        // Stays null when absent or not integer text; a fractional number such as
                        // 2.7 is truncated to 2 by toInt.
                        val orderIndex = when (val o = doc.get("orderIndex")) {
                            is Number -> o.toInt()
                            is String -> o.toIntOrNull()
                            else -> null
                        }

                        // modal fields
                        val addIcon = doc.getString("addIcon")?.takeIf { it.isNotBlank() && it.lowercase() != "null" }
                        // addTitle_en is used only when translateNames is on and it holds usable
                        // text; otherwise addTitle is used, with the same blank/null filter.
                        val addTitle = (if (translateNames) doc.getString("addTitle_en")?.takeIf { it.isNotBlank() && it.lowercase() != "null" } else null)
                            ?: doc.getString("addTitle")?.takeIf { it.isNotBlank() && it.lowercase() != "null" }
                        val addTitlePlaceStr = doc.getString("addTitlePlace") ?: "TOP"
                        // Defaults to TOP, unlike textPlace's RIGHT; invalid names also fall back
                        // to TOP.
                        val addTitlePlace = try { TextPlace.valueOf(addTitlePlaceStr) } catch (_: Exception) { TextPlace.TOP }

                        // Missing name, annotation, addInfo and transferName become empty strings,
                        // while the optional fields keep null.
                        stations += Station(
                            id = id,
                            name = name ?: "",
                            lineId = lineId,
                            x = x,
                            y = y,
                            transferGroupId = transferGroupId,
                            latitude = latitude,
                            longitude = longitude,
                            displayX = displayX,
                            displayY = displayY,
                            textPlace = textPlace,
                            isClosed = isClosed,
                            isVisible = isVisible,
                            annotation = annotation ?: "",
                            openHours = openHours,
                            addInfo = addInfo ?: "",
                            addInfoDeadline = addInfoDeadline,
                            exit = exit,
                            orderIndex = orderIndex,
                            transferExit = transferExit,
                            transferName = transferName ?: "",

                            addIcon = addIcon,
                            addTitle = addTitle,
                            addTitlePlace = addTitlePlace
                        )
                    } catch (e: Exception) {
                        Log.w("MetroRepository", "Failed to map station doc ${doc.id}", e)
                    }
                }

                Log.i("MetroRepository", "Loaded stations: ${stations.joinToString { "${it.name}:${it.isClosed}" }}")
                onComplete(stations)
            },
            onError = { e ->
                Log.e("MetroRepository", "Failed to load stations", e)
                onComplete(emptyList())
            }
        )
    }

    // ---------------- Lines ----------------
    fun getLines(onComplete: (List<Line>) -> Unit) {
        // Gets its own Firestore instance rather than using db; as in getStations, a failure skips
        // only that document.
        val ref = FirebaseFirestore.getInstance().collection("lines")
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.LINES,
            onSuccess = { snapshot ->
                val lines = mutableListOf<Line>()

                for (doc in snapshot.documents) {
                    try {
                        val id = doc.getString("id") ?: doc.id
                        val name = if (translateNames) doc.getString("name_en") ?: doc.getString("name") else doc.getString("name")
                        // Color defaults to "#FF0000", and darkColor defaults to the resolved
                        // color, so the two are equal when darkColor is unset.
                        val color = doc.getString("color") ?: "#FF0000"
                        val darkColor = doc.getString("darkColor") ?: color

                        val endAId = doc.getString("endAId")
                        // End ids are kept as stored; end names follow the translate toggle with
                        // fallback to the base field.
                        val endAName = if (translateNames) doc.getString("endAName_en") ?: doc.getString("endAName") else doc.getString("endAName")
                        val endBId = doc.getString("endBId")
                        val endBName = if (translateNames) doc.getString("endBName_en") ?: doc.getString("endBName") else doc.getString("endBName")

                        lines += Line(
                            id = id,
                            name = name,
                            color = color,
                            darkColor = darkColor,
                            endAId = endAId,
                            endAName = endAName,
                            endBId = endBId,
                            endBName = endBName
                        )
                    } catch (e: Exception) {
                        Log.w("MetroRepository", "Failed to map line doc ${doc.id}", e)
                    }
                }
                onComplete(lines)
            },
            onError = { e ->
                Log.e("MetroRepository", "Failed to load lines", e)
                onComplete(emptyList())
            }
        )
    }

    // ---------------- Segments ----------------
    suspend fun loadSegmentDurations(): Map<String, Int> = suspendCancellableCoroutine { cont ->
        val ref = db.collection("segments")
        // Bridges the callbacks into the coroutine. Success resumes with the map, and an error is
        // rethrown to the suspended caller instead of becoming an empty result as in the other
        // loaders.
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.SEGMENTS,
            onSuccess = { snap ->
                val map = mutableMapOf<String, Int>()
                for (doc in snap.documents) {
                    // Documents missing from or to are skipped entirely rather than stored under a
                    // partial key.
                    val from = doc.getString("from") ?: continue
                    val to = doc.getString("to") ?: continue
                    val durationAny = doc.get("durationSeconds")
                    // Fractional durations are truncated, e.g. 90.9 becomes 90. Non-integer
                    // strings and other types skip the document.
                    val dur = when (durationAny) {
                        is Long -> durationAny.toInt()
                        is Double -> durationAny.toInt()
                        is Number -> durationAny.toInt()
                        is String -> durationAny.toIntOrNull() ?: continue
                        else -> continue
                    }
                    // Keys are directional, so "A|B" and "B|A" are separate entries; a later
                    // document with the same pair overwrites the earlier duration.
                    map["$from|$to"] = dur
                }
                cont.resume(map)
            },
            onError = { e -> cont.resumeWithException(e) }
        )
    }

    // ---------------- Hints ----------------
    fun loadStationHints(onComplete: (Map<String, StationHints>) -> Unit) {
        // A local db shadows the class field within this method.
        val db = FirebaseFirestore.getInstance()
        val ref = db.collection("stationHints")
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.STATION_HINTS,
            onSuccess = { snap ->
                val map = mutableMapOf<String, StationHints>()
                for (doc in snap.documents) {
                    try {
                        // Hints are keyed by the Firestore document id, not by an id field inside
                        // the document.
                        val stationIdKey = doc.id
                        // Items that are not numbers or integer strings are dropped silently, e.g.
                        // [1, "2", "x"] gives [1, 2]; a missing or non-list field yields an empty
                        // list.
                        val preferredWagons: List<Int> = ((doc.get("preferredWagons") as? List<*>)
                            ?.mapNotNull {
                                when (it) {
                                    is Number -> it.toInt()
                                    is String -> it.toIntOrNull()
                                    else -> null
                                }
                            }) ?: emptyList()

                        val wagonText = doc.getString("wagonText")
                        // Headway and transfer times stay null when absent or not integer text;
                        // fractional numbers are truncated.
                        val headwaySeconds = when (val o = doc.get("headwaySeconds")) {
                            is Number -> o.toInt()
                            is String -> o.toIntOrNull()
                            else -> null
                        }
                        val transferSeconds = when (val o = doc.get("transferSeconds")) {
                            is Number -> o.toInt()
                            is String -> o.toIntOrNull()
                            else -> null
                        }

                        // Читаем направления (локализация)
                        val directionNameA =
                            if (translateNames) (doc.getString("directionNameA_en")
                                ?: doc.getString("directionNameA"))
                            else doc.getString("directionNameA")

                        // Direction and terminus names use the same rule as station names: the _en
                        // field when the toggle is on, else the base field.
                        val directionNameB =
                            if (translateNames) (doc.getString("directionNameB_en")
                                ?: doc.getString("directionNameB"))
                            else doc.getString("directionNameB")

                        val southName =
                            if (translateNames) (doc.getString("south_name_en")
                                ?: doc.getString("south_name"))
                            else doc.getString("south_name")

                        val northName =
                            if (translateNames) (doc.getString("north_name_en")
                                ?: doc.getString("north_name"))
                            else doc.getString("north_name")

                        // Timetable fields are passed through as raw strings, with no parsing or
                        // localisation.
                        val southFirstEven = doc.getString("south_first_even")
                        val southFirstOdd = doc.getString("south_first_odd")
                        val southLastEven = doc.getString("south_last_even")
                        val southLastOdd = doc.getString("south_last_odd")
                        val northFirstEven = doc.getString("north_first_even")
                        val northFirstOdd = doc.getString("north_first_odd")
                        val northLastEven = doc.getString("north_last_even")
                        val northLastOdd = doc.getString("north_last_odd")

                        // Собираем динамические поля sight* и coords* (версатильно берем из raw map)
                        val includedSights = mutableMapOf<String, String>()
                        val includedCoords = mutableMapOf<String, String>()
                        // Scans every field of the raw document. Any key beginning with sight or
                        // coords whose value is a string is copied under its own key, e.g. sight2;
                        // non-string values are ignored.
                        val raw = doc.data
                        if (raw != null) {
                            for ((k, v) in raw) {
                                if (k.startsWith("sight") && v is String) {
                                    includedSights[k] = v
                                } else if (k.startsWith("coords") && v is String) {
                                    includedCoords[k] = v
                                }
                            }
                        }

                        // One entry per document id; Firestore ids are unique within a collection,
                        // so entries do not collide.
                        map[stationIdKey] = StationHints(
                            preferredWagons = preferredWagons,
                            wagonText = wagonText,
                            headwaySeconds = headwaySeconds,
                            transferSeconds = transferSeconds,
                            directionNameA = directionNameA,
                            directionNameB = directionNameB,
                            southName = southName,
                            northName = northName,
                            southFirstEven = southFirstEven,
                            southFirstOdd = southFirstOdd,
                            southLastEven = southLastEven,
                            southLastOdd = southLastOdd,
                            northFirstEven = northFirstEven,
                            northFirstOdd = northFirstOdd,
                            northLastEven = northLastEven,
                            northLastOdd = northLastOdd,
                            sightAttractions = includedSights,
                            coords = includedCoords
                        )
                    } catch (e: Exception) {
                        Log.w("MetroRepository", "Failed to parse hint doc ${doc.id}", e)
                    }
                }
                onComplete(map)
            },
            onError = { e ->
                Log.e("MetroRepository", "Failed to load stationHints", e)
                onComplete(emptyMap())
            }
        )
    }

    // ---------------- Exits ----------------
    // parses one exit document; returns null if it cannot be mapped
    private fun parseExitDoc(doc: DocumentSnapshot): ExitInfo? {
        // Any exception while reading is logged and turned into null, so callers drop the document
        // with ?.let.
        try {
            val id = doc.id

            // streets_en is used only when isForeign is true and the field holds a value; a
            // missing or null field falls back to streets.
            val streetsAny = if (isForeign) doc.get("streets_en") ?: doc.get("streets") else doc.get("streets")
            // A list such as [" Main ", "", "Park"] is trimmed, its empty entries are removed, and
            // it is joined into "Main, Park"; an empty result becomes null.
            val streets = when (streetsAny) {
                is String -> streetsAny.takeIf { it.isNotBlank() }
                is List<*> -> streetsAny.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }.joinToString(", ").takeIf { it.isNotBlank() }
                else -> null
            }

            // helper: safely parse a string or array field into a comma-separated list string
            fun anyToCsv(any: Any?): String? {
                // For a string, the spacing around each comma is normalised, e.g. "12 ,5,  7"
                // becomes "12, 5, 7"; lists are joined the same way as streets.
                return when (any) {
                    is String -> any.takeIf { it.isNotBlank() }?.replace(Regex("\\s*,\\s*"), ", ")
                    is List<*> -> any.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }.joinToString(", ").takeIf { it.isNotBlank() }
                    else -> null
                }
            }

            val buses = anyToCsv(doc.get("buses"))
            val trolleybuses = anyToCsv(doc.get("trolleybuses"))
            val trams = anyToCsv(doc.get("trams"))

            val mapCoordsAny = doc.get("mapCoords")
            // A GeoPoint becomes "lat,lon" with no space, while a string is kept as stored.
            val mapCoords = when (mapCoordsAny) {
                is GeoPoint -> "${mapCoordsAny.latitude},${mapCoordsAny.longitude}"
                is String -> mapCoordsAny.takeIf { it.isNotBlank() }
                else -> null
            }

            val toAP = anyToCsv(doc.get("toAP"))

            return ExitInfo(
                id = id,
                streets = streets,
                buses = buses,
                trolleybuses = trolleybuses,
                trams = trams,
                mapCoords = mapCoords,
                toAP = toAP
            )
        } catch (e: Exception) {
            Log.w("MetroRepository", "Failed parse exit doc ${doc.id}", e)
            return null
        }
    }

    fun loadExitsForAllStations(onComplete: (Map<String, List<ExitInfo>>) -> Unit) {
        // Сначала получим все stationHints, а затем у каждой запросим её подколлекцию exits
        val db = FirebaseFirestore.getInstance()
        // Bypasses getScheduled. It issues one get for the hint documents, then one get per
        // document for its exits subcollection.
        db.collection("stationHints")
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    // With no hint documents the countdown would never reach zero, so an empty map
                    // is returned at once.
                    onComplete(emptyMap())
                    return@addOnSuccessListener
                }
                val result = mutableMapOf<String, List<ExitInfo>>()
                val total = snapshot.size()
                // Counts the subqueries still outstanding; whichever listener brings it to zero,
                // success or failure, delivers the combined result.
                val counter = AtomicInteger(total)

                for (doc in snapshot.documents) {
                    val stationIdKey = doc.id
                    doc.reference.collection("exits")
                        .get()
                        .addOnSuccessListener { exitsSnap ->
                            val exits = mutableListOf<ExitInfo>()
                            for (d in exitsSnap.documents) {
                                parseExitDoc(d)?.let { exits.add(it) }
                            }
                            // Exits sort numerically by id, with non-numeric ids last in text
                            // order, e.g. 2, 10, B.
                            result[stationIdKey] = exits.sortedWith(compareBy<ExitInfo> { it.id.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it.id })
                            // Station keys are sorted with stationIdComparator and rebuilt with
                            // toMap, whose LinkedHashMap keeps that order when iterated.
                            if (counter.decrementAndGet() == 0) {
                                // все запросы завершились — отсортируем станции в numeric-aware порядке
                                onComplete(result.toList().sortedWith(compareBy(stationIdComparator) { it.first }).toMap())
                            }
                        }
                        .addOnFailureListener { ex ->
                            Log.w("MetroRepository", "Failed to load exits for $stationIdKey", ex)
                            // A failed subquery still records an empty list, so the station
                            // appears in the result and the countdown completes.
                            result[stationIdKey] = emptyList()
                            if (counter.decrementAndGet() == 0) {
                                onComplete(result.toList().sortedWith(compareBy(stationIdComparator) { it.first }).toMap())
                            }
                        }
                }
            }
            .addOnFailureListener { e ->
                Log.e("MetroRepository", "Failed to query stationHints for exits", e)
                onComplete(emptyMap())
            }
    }

    /**
     * Loads one station's exits through getScheduled with a per-station key and allowEmptyCache
     * set to true. Exits use the same numeric-first id order as loadExitsForAllStations, and an
     * error gives an empty list.
     */
    fun loadExitsForStation(stationId: String, onComplete: (List<ExitInfo>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val ref = db.collection("stationHints").document(stationId).collection("exits")
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.exitsKey(stationId),
            allowEmptyCache = true,
            onSuccess = { snap ->
                val exits = mutableListOf<ExitInfo>()
                for (doc in snap.documents) {
                    parseExitDoc(doc)?.let { exits.add(it) }
                }
                onComplete(exits.sortedWith(compareBy<ExitInfo> { it.id.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it.id }))
            },
            onError = { e ->
                Log.e("MetroRepository", "Failed to load exits for $stationId", e)
                onComplete(emptyList())
            }
        )
    }

    // ---------------- Districts ----------------
    fun getDistricts(callback: (List<District>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        // The collection name is capitalised as stored; missing coordinates become 0f and a
        // missing text stays null.
        val ref = db.collection("Districts")
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.DISTRICTS,
            onSuccess = { snapshot ->
                val result = snapshot.documents.map { doc ->
                    val textField = if (translateNames) doc.getString("text_en") ?: doc.getString("text") else doc.getString("text")
                    // No per-document try wraps this mapping, so one bad document is not skipped
                    // on its own as in getStations.
                    District(doc.id, doc.getDouble("x")?.toFloat() ?: 0f, doc.getDouble("y")?.toFloat() ?: 0f, textField)
                }
                callback(result)
            },
            onError = { callback(emptyList()) }
        )
    }

    // ---------------- Line Numbers ----------------
    fun getLineNumbers(callback: (List<LineNumber>) -> Unit) {
        // Missing coordinates become 0f, and a missing lineId or text becomes an empty string.
        val db = FirebaseFirestore.getInstance()
        val ref = db.collection("Numbers")
        getScheduled(
            collection = ref,
            context = context,
            cacheKey = SchemaSyncPolicy.NUMBERS,
            onSuccess = { snapshot ->
                val result = snapshot.documents.map { doc ->
                    LineNumber(
                        doc.id,
                        doc.getDouble("x")?.toFloat() ?: 0f,
                        doc.getDouble("y")?.toFloat() ?: 0f,
                        doc.getString("lineId") ?: "",
                        doc.getString("text") ?: ""
                    )
                }
                callback(result)
            },
            onError = { callback(emptyList()) }
        )
    }

    // ---------------- Cache API ----------------

    fun isMapSchemaRefreshDue(): Boolean {
        // True if any key in MAP_CACHE_KEYS reports a refresh as due, so one stale collection
        // makes the whole map due.
        return SchemaSyncPolicy.MAP_CACHE_KEYS.any { SchemaSyncPolicy.isRefreshDue(context, it) }
    }

    /**
     * Возвращает сохранённый кэш для текущей языковой конфигурации.
     * Возвращает null если кэш отсутствует, сохранён для другой языковой конфигурации или содержит пустые данные.
     */
    suspend fun loadMetroCache(): MetroMapCacheData? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; any read or parse exception is logged and reported as null,
        // the same as a missing file.
        try {
            if (!cacheFile.exists()) return@withContext null
            // Gson's fromJson returns null for empty input, which is treated as no cache.
            val cached = gson.fromJson(cacheFile.readText(), MetroCacheData::class.java) ?: return@withContext null
            // если кэш был сохранён с другой языковой конфигурацией — пропускаем
            if (cached.cacheKey != cacheKey) return@withContext null
            // Districts and line numbers may be empty, but a snapshot with no stations or no lines
            // is rejected.
            if (cached.stations.isNotEmpty() && cached.lines.isNotEmpty()) {
                MetroMapCacheData(cached.stations, cached.lines, cached.districts, cached.lineNumbers)
            } else null
        } catch (e: Exception) {
            Log.w("MetroRepository", "Cache load failed", e)
            null
        }
    }

    /**
     * Сохраняет данные в кэш и помечает текущую языковую конфигурацию.
     */
    fun saveMetroCache(data: MetroMapCacheData) {
        try {
            // Stamps the snapshot with the current cacheKey so loadMetroCache rejects it after a
            // language or toggle change. Write errors are only logged, not rethrown.
            val toSave = MetroCacheData(data.stations, data.lines, data.districts, data.lineNumbers, cacheKey)
            // writeText replaces the whole file, so only the most recently saved configuration is
            // kept.
            cacheFile.writeText(gson.toJson(toSave))
        } catch (e: Exception) {
            Log.w("MetroRepository", "Cache save failed", e)
        }
    }

    // внутренняя обёртка для сериализации кэша вместе с ключом конфигурации языка
    private data class MetroCacheData(
        val stations: List<Station> = emptyList(),
        val lines: List<Line> = emptyList(),
        val districts: List<District> = emptyList(),
        val lineNumbers: List<LineNumber> = emptyList(),
        val cacheKey: String = ""
    )

    /**
     * Treats values from 1 to 9999999999, at most ten digits, as seconds and scales them to
     * milliseconds; zero, negatives and larger values pass through unchanged. Example: 1700000000
     * becomes 1700000000000, while 1700000000000 stays as is.
     */
    private fun normalizeToEpochMillis(value: Long): Long {
        return if (value in 1..9999999999L) value * 1000L else value
    }
}
