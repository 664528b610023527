/*
 * Requests stations, lines, districts and line numbers from the repository, each through its own
 * callback that publishes the result into the given Compose state. Loading is marked finished when
 * stations and lines have both arrived, in either order. Each callback also stores its result in a
 * local variable and calls trySave, which writes the combined cache on the IO dispatcher once all
 * four are present.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun loadMetroData(
    repo: MetroRepository,
    stations: MutableState<List<Station>>,
    stationsLoaded: MutableState<Boolean>,
    linesLoaded: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingTimedOut: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    lines: MutableState<List<Line>>,
    linesMap: MutableState<Map<String, Line>>,
    districts: MutableState<List<District>>,
    lineNumbers: MutableState<List<LineNumber>>,
) {
    var loadedStations: List<Station>? = null
    var loadedLines: List<Line>? = null
    var loadedDistricts: List<District>? = null
    var loadedLineNumbers: List<LineNumber>? = null

    // Writes the cache once all four datasets have arrived.
    fun trySave() {
        val s = loadedStations
        val l = loadedLines
        val d = loadedDistricts
        val n = loadedLineNumbers
        // A null here means that dataset's callback has not fired yet; for example, with stations
        // and lines in but districts pending, nothing is saved.
        if (s != null && l != null && d != null && n != null) {
            coroutineScope.launch(Dispatchers.IO) {
                repo.saveMetroCache(
                    MetroMapCacheData(
                        stations = s,
                        lines = l,
                        districts = d,
                        lineNumbers = n
                    )
                )
            }
        }
    }

    repo.getStations { result ->
        stations.value = result
        loadedStations = result
        stationsLoaded.value = true
        // Checking the other flag means whichever of stations or lines arrives second clears both
        // the loading and the timed-out flags.
        if (linesLoaded.value) {
            isLoading.value = false
            isLoadingTimedOut.value = false
        }
        trySave()
    }

    repo.getLines { result ->
        lines.value = result
        // The lookup is keyed by line id, and for duplicate ids the last line in the list wins.
        linesMap.value = result.associateBy { it.id }
        loadedLines = result
        linesLoaded.value = true
        if (stationsLoaded.value) {
            isLoading.value = false
            isLoadingTimedOut.value = false
        }
        trySave()
    }

    repo.getDistricts { result ->
        districts.value = result
        loadedDistricts = result
        trySave()
    }

    repo.getLineNumbers { result ->
        lineNumbers.value = result
        loadedLineNumbers = result
        trySave()
    }
}
