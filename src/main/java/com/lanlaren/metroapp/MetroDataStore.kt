package com.lanlaren.metroapp

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.first

/** One DataStore per file in the process, as DataStore requires. */
private val metroDataStores = HashMap<String, DataStore<Preferences>>()

/** The map's own preferences: the recent and the favourite stations. */
fun metroDataStore(context: Context): DataStore<Preferences> = synchronized(metroDataStores) {
    val file = context.applicationContext.preferencesDataStoreFile("metro_map")
    metroDataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
}

internal val RECENT_STATIONS_KEY = stringPreferencesKey("recent_station_ids")
internal val FAVORITE_STATIONS_KEY = stringPreferencesKey("favorite_station_ids")

/** Station ids as stored: comma-separated, in list order. */
internal fun stationIdsToString(list: List<Station>) = list.joinToString(",") { it.id }

/** The stations of stored ids that are still in [stations], in stored order. */
internal fun stationsFromIds(ids: List<String>, stations: List<Station>): List<Station> {
    val byId = stations.associateBy { it.id }
    return ids.mapNotNull { byId[it] }
}

/** Stores the recent stations, newest first. */
suspend fun saveRecentStationsPersist(dataStore: DataStore<Preferences>, list: List<Station>) {
    dataStore.edit { it[RECENT_STATIONS_KEY] = stationIdsToString(list) }
}

/** The stored recent stations found in [stations], at most three. */
suspend fun loadRecentStations(dataStore: DataStore<Preferences>, stations: List<Station>): List<Station> {
    val ids = dataStore.data.first()[RECENT_STATIONS_KEY]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
    return stationsFromIds(ids, stations).take(3)
}
