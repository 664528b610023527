/*
 * Renders one favorite station as a row in a lazy list, which the user can swipe from end to start
 * to remove or tap to pick. Removal replaces the shared favorites state at once and then saves the
 * shortened list in a coroutine through persistFavorites. Tapping clears focus, marks the station
 * selected, expands the panel and copies the station name into the origin or destination input,
 * depending on the active field.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavoriteStationItem(
    private val items: List<Station>,
    private val linesById: Map<String, Line>,
    private val scope: CoroutineScope,
    private val auth: FirebaseAuth,
    private val dataStore: DataStore<Preferences>,
    private val firestore: FirebaseFirestore,
    private val favoriteStations: MutableState<List<Station>>,
    private val focusManager: FocusManager,
    private val selectedStationId: MutableState<String?>,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val toInput: MutableState<String>,
    private val fromInput: MutableState<String>,
    private val isDark: Boolean,
    private val newBadgeColor: Color
) {
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int
  ) {
    // index must be within items, or the lookup throws.
    val item = items[index]
    // Null when the station's lineId has no entry in the map, and StationRow then receives null.
    val line = linesById[item.lineId]
    // Swiping a favorite from end to start removes it and saves the shortened list
    val confirmValueChange = remember(item, scope, auth, dataStore, firestore) {
      fun (value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.EndToStart) {
          val updated = favoriteStations.value.filterNot { it.id == item.id }
          favoriteStations.value = updated
          // Saving happens after the UI state has already changed, and the swipe does not wait for
          // it to finish.
          scope.launch { persistFavorites(updated, auth, dataStore, firestore) }
          // Returning true lets the row settle as dismissed; any other target value returns false,
          // so the row snaps back.
          return true
        }
        return false
      }
    }
    val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = confirmValueChange)
    SwipeToDismissBox(
      state = dismissState,
      backgroundContent = {
        Box(
          modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
          contentAlignment = Alignment.CenterEnd
        ) {
          Icon(Icons.Default.Delete, contentDescription = null)
        }
      },
      enableDismissFromStartToEnd = false,
      enableDismissFromEndToStart = true,
      content = {
        StationRow(
          station = item,
          line = line,
          isDark = isDark,
          selected = selectedStationId.value == item.id,
          onClick = {
            focusManager.clearFocus(force = true)
            selectedStationId.value = item.id
            isPanelExpanded.value = true
            when (activeField.value) {
              // Any other field, including NONE, fills the destination input.
              ActiveField.FROM -> fromInput.value = item.name
              else -> toInput.value = item.name
            }
          },
          newBadgeColor = newBadgeColor
        )
      }
    )
  }
}
