package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.SuggestionsItem(
    suggestions: State<List<Station>>,
    activeField: MutableState<ActiveField>,
    query: String,
    isDark: Boolean,
    newBadgeColor: Long,
    focusManager: FocusManager,
    scope: CoroutineScope,
    dataStore: DataStore<Preferences>,
    lines: MutableState<List<Line>>,
    toInput: MutableState<String>,
    fromInput: MutableState<String>,
    recentStations: MutableState<List<Station>>,
    isPanelExpanded: MutableState<Boolean>
) {
    AnimatedVisibility(
        visible = suggestions.value.isNotEmpty() && activeField.value != ActiveField.NONE
    ) {
        // The callback reads each state's value only when a station is picked, so it sees current
        // input without being rebuilt; it is rebuilt only when focusManager, scope or dataStore
        // change.
        SuggestionList(
            suggestions = suggestions.value,
            lines       = lines.value,
            query       = query,
            isDark      = isDark,
            newBadgeColor = newBadgeColor,
            onSelect    = remember(focusManager, scope, dataStore) { { st: Station ->
                val name = st.name
                // The other field is cleared if it already holds the selected station
                when (activeField.value) {
                    ActiveField.FROM -> {
                        // Trimmed, case-insensitive match keeps both fields from naming the same
                        // station.
                        if (toInput.value.trim().equals(name.trim(), ignoreCase = true))
                            toInput.value = ""
                        fromInput.value = name
                    }
                    ActiveField.TO -> {
                        if (fromInput.value.trim().equals(name.trim(), ignoreCase = true))
                            fromInput.value = ""
                        toInput.value = name
                    }
                    else -> {}
                }
                // Keep the three most recent distinct stations, newest first
                val newRecents = (listOf(st) + recentStations.value.filter { s -> s.id != st.id }).take(3)
                // With recents [A, B, C], picking B gives [B, A, C] and picking D gives [D, A, B].
                recentStations.value = newRecents
                isPanelExpanded.value  = false
                // Setting NONE also hides this list, since visibility requires an active field.
                activeField.value      = ActiveField.NONE
                focusManager.clearFocus()
                // Saves the same list shown on screen without blocking the selection.
                scope.launch { saveRecentStationsPersist(dataStore, newRecents) }
            } },
        )
    }
}
