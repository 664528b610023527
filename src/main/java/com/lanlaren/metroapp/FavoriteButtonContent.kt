package com.lanlaren.metroapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
  * Содержит логику нажатия на кнопку: добавление/удаление станции из избранного.
 * Также содержит анимацию нажатия на кнопку: `.clickable(...)`.
 * @param isFavLocal содержит информацию о том, находится ли данная станция в избранных
 * (`true` - находится, `false` - не находится).
 * @param station станция, относительно которой будут выполняться операции: добавление/удаление
 * из списка избранное.
 * @param scope контекст корутины.
 * @param auth содержит информацию об экземпляре FirebaseAuth.
 * @param dataStore содержит информацию об экземпляре DataStore,а именно `.preferencesDataStore()`.
 * @param firestore содержит информацию об экземпляре FirebaseFirestore.
 * @param favoriteStations содержит информацию об текущем списке избранных станций.
 * @param showLimitDialog объект `stateMutable`, контролирующий показ `AlertDialog` при превышении
 * лимит на добавление станций в избранное.
 */
internal class FavoriteButtonContent(
    private val isFavLocal: Boolean,
    private val station: Station,
    private val scope: CoroutineScope,
    private val auth: FirebaseAuth,
    private val dataStore: DataStore<Preferences>,
    private val firestore: FirebaseFirestore,
    private val favoriteStations: MutableState<List<Station>>,
    private val showLimitDialog: MutableState<Boolean>
) {
    /**
     * The icon and the click both read the isFavLocal passed in at construction. After a click the
     * icon changes only once a new instance is composed with the updated flag.
     */
    @Composable operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    onClick = { onFavoriteClick(isFavLocal, station, scope, favoriteStations, showLimitDialog, auth, firestore, dataStore) }
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = if (isFavLocal) R.drawable.ic_favorite else R.drawable.ic_addtofavorite),
                contentDescription = stringResource(id = if (isFavLocal) R.string.in_favorites else R.string.add_to_favorites),
                modifier = Modifier.size(24.dp),
                tint = if (isFavLocal) MaterialTheme.colorScheme.onErrorContainer
                        //Если, в конкретный момент времени, станция находится в избранном, то она рендерится цветом`onErrorContainer`,
                        //в противном случае `onPrimary` (конечно, что изменения происходят только после перерисовки).
                    else MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}

/**
  * Содержит логику нажатия на кнопку: добавление/удаление станции из избранного.
 * @param isFavLocal содержит информацию о том, находится ли данная станция в избранных
 * (`true` - находится, `false` - не находится).
 * @param station станция, относительно которой будут выполняться операции: добавление/удаление
 * из списка избранное.
 * @param scope контекст корутины.
 * @param favoriteStations содержит информацию об текущем списке избранных станций.
 * @param showLimitDialog объект `stateMutable`, контролирующий показ `AlertDialog` при превышении
 * лимит на добавление станций в избранное.
 * @param auth содержит информацию об экземпляре FirebaseAuth.
 * @param firestore содержит информацию об экземпляре FirebaseFirestore.
 * @param dataStore содержит информацию об экземпляре DataStore,а именно `.preferencesDataStore()`.
 */

private fun onFavoriteClick(
    isFavLocal: Boolean,
    station: Station,
    scope: CoroutineScope,
    favoriteStations: MutableState<List<Station>>,
    showLimitDialog: MutableState<Boolean>,
    auth: FirebaseAuth,
    firestore: FirebaseFirestore,
    dataStore: DataStore<Preferences>
) {
    if (isFavLocal) {
        // Stations are matched by id, not by object equality. Every entry with that id is removed,
        // and if none exists the list stays the same.
        favoriteStations.value = favoriteStations.value.filter { it.id != station.id }
        //Удаление станции из списка избранного.
    } else {
        // The limit applies only to adding. Removal is never blocked. With 5 entries the dialog
        // opens and nothing is added, so this path never grows the list past 5.
        if (favoriteStations.value.size >= MAX_FAVORITE_STATIONS) { showLimitDialog.value = true }
        //Условие: список станций >= 5 -> выводится сообщение с лимитом на количество станций в избранном.
        else {
            // The new station goes to the front of the list. Entries with the same id are dropped
            // first, so a station appears at most once even if the flag was stale. For example, 4
            // entries become 5.
            favoriteStations.value = (listOf(station) + favoriteStations.value.filter { it.id != station.id }).distinctBy { it.id }

            /*
            Защита от возможного дублирования объектов в избранном.
             */
        }
    }
    // Sync is launched after every click, including when the limit dialog opened and the list did
    // not change. It runs in a coroutine, so the click handler returns without waiting for it.
    scope.launch { favoriteSync(favoriteStations, auth, scope, firestore, dataStore) }
    //Синхронизация списка избранного.
}
