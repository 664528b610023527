package com.lanlaren.metroapp

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

/** The most favourite stations a user keeps. */
const val MAX_FAVORITE_STATIONS = 5

/** Firestore field of `users/{uid}` holding the favourite station ids, in order. */
private const val FAVORITES_FIELD = "favoriteStations"

/**
 * Saves the favourites on the device and, for a signed-in user, in `users/{uid}`, so they follow
 * the account to another device.
 */
suspend fun persistFavorites(
    list: List<Station>,
    auth: FirebaseAuth,
    dataStore: DataStore<Preferences>,
    firestore: FirebaseFirestore,
) {
    dataStore.edit { it[FAVORITE_STATIONS_KEY] = stationIdsToString(list) }
    val uid = auth.currentUser?.uid ?: return
    try {
        firestore.collection("users").document(uid)
            .set(mapOf(FAVORITES_FIELD to list.map { it.id }), SetOptions.merge()).await()
    } catch (e: Exception) {
        Log.w("Favorites", "Failed to save favourites", e)
    }
}

/** Saves the favourites as they now stand (after an add or a removal). */
suspend fun favoriteSync(
    favoriteStations: MutableState<List<Station>>,
    auth: FirebaseAuth,
    scope: CoroutineScope,
    firestore: FirebaseFirestore,
    dataStore: DataStore<Preferences>,
) = persistFavorites(favoriteStations.value, auth, dataStore, firestore)

/**
 * The favourites found in [stations]: the account's when signed in and it has any stored, else the
 * device's.
 */
suspend fun loadFavorites(
    auth: FirebaseAuth,
    dataStore: DataStore<Preferences>,
    firestore: FirebaseFirestore,
    stations: List<Station>,
): List<Station> {
    var ids = dataStore.data.first()[FAVORITE_STATIONS_KEY]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
    val uid = auth.currentUser?.uid
    if (uid != null) {
        try {
            val remote = firestore.collection("users").document(uid).get().await().get(FAVORITES_FIELD) as? List<*>
            if (remote != null) ids = remote.mapNotNull { it as? String }
        } catch (e: Exception) {
            Log.w("Favorites", "Failed to load favourites", e)
        }
    }
    return stationsFromIds(ids, stations).take(MAX_FAVORITE_STATIONS)
}

/**
 * The route panel's favourite stations, as an item of its list: signed-in users' favourites,
 * swiped away to remove; a guest is asked to sign in.
 */
@Composable
internal fun LazyItemScope.FavoritesSection(
    scope: CoroutineScope,
    auth: FirebaseAuth,
    dataStore: DataStore<Preferences>,
    firestore: FirebaseFirestore,
    focusManager: FocusManager,
    isDark: Boolean,
    currentUserUid: MutableState<String?>,
    favoriteStations: MutableState<List<Station>>,
    lines: MutableState<List<Line>>,
    selectedStationId: MutableState<String?>,
    isPanelExpanded: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
    toInput: MutableState<String>,
    fromInput: MutableState<String>,
    newBadgeColor: Color,
) {
    Divider(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    Text(
        text = stringResource(R.string.favorite),
        modifier = Modifier.padding(horizontal = 12.dp),
        style = MaterialTheme.typography.titleSmall
    )
    val hint = when {
        currentUserUid.value == null -> R.string.fav_not_login
        favoriteStations.value.isEmpty() -> R.string.empty_here
        else -> null
    }
    if (hint != null) {
        Text(
            text = stringResource(hint),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    val items = favoriteStations.value
    val content = FavoriteStationItem(
        items, lines.value.associateBy { it.id }, scope, auth, dataStore, firestore, favoriteStations,
        focusManager, selectedStationId, isPanelExpanded, activeField, toInput, fromInput, isDark, newBadgeColor
    )
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        items.indices.forEach { index -> key(items[index].id) { content(this@FavoritesSection, index) } }
    }
}
