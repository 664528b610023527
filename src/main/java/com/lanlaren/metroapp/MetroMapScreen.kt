/*
 * Builds the map tab: the metro scheme, a tapped station's card, a bottom route panel, a schedule
 * panel and several dialogs. MetroMapScreen owns all screen state as remembered MutableState
 * holders and passes the holders themselves to child composables, so a child's writes show up here
 * on the next recomposition. Loading runs in a fixed order: the cached scheme is shown first, then
 * Firestore is asked for data when there is no cache or a refresh is due, and a 15-second timer
 * offers a retry. Routes, suggestions and tutorial events are all derived from the same two text
 * fields. SuggestionsItem is the list row that writes a chosen station back into those fields.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the station suggestions for the focused route field and applies a selection. The selection
 * puts the station into the active field and updates the recent stations, both in memory and in
 * the DataStore. The callback is remembered only against focusManager, scope and dataStore. This
 * still works because it captures the state holders, not their values, so each tap reads the
 * current field contents and recents.
 */
@Composable
internal fun LazyItemScope.SuggestionsItem(
    suggestions: State<List<Station>>,
    activeField: MutableState<ActiveField>,
    query: String,
    isDark: Boolean,
    newBadgeColor: Color,
    focusManager: FocusManager,
    scope: CoroutineScope,
    dataStore: DataStore<Preferences>,
    lines: MutableState<List<Line>>,
    toInput: MutableState<String>,
    fromInput: MutableState<String>,
    recentStations: MutableState<List<Station>>,
    isPanelExpanded: MutableState<Boolean>
) {
    // The list stays hidden while no field is active, even if the last suggestions are still
    // non-empty.
    AnimatedVisibility(
        visible = suggestions.value.isNotEmpty() && activeField.value != ActiveField.NONE
    ) {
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
                    // With ActiveField.NONE a tap changes no field but still updates recents and
                    // collapses the panel.
                    ActiveField.FROM -> {
                        // Both sides are trimmed and compared without case, so " park " in "to" is
                        // cleared when "Park" is chosen for "from". This keeps the two ends of a
                        // route from being the same station.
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
                // Example: recents [A, B, C] and B chosen gives [B, A, C]; D chosen next gives [D,
                // B, A].
                recentStations.value = newRecents
                isPanelExpanded.value  = false
                activeField.value      = ActiveField.NONE
                // Clearing focus after setting activeField to NONE hides the list and the keyboard
                // together.
                focusManager.clearFocus()
                // Saving runs in the background after the in-memory update, so the list the UI
                // shows and the list written are the same newRecents.
                scope.launch { saveRecentStationsPersist(dataStore, newRecents) }
            } },
        )
    }
}

/** The map settings in "app_settings" that SettingsScreen switches, with their defaults. */
private val MAP_SETTINGS = mapOf(
    "show_districts" to true,
    "show_restriction_badges" to true,
    "location_auto_detect" to false,
    "auto_fill_from_station" to false,
)

/** How long the scheme may load before the screen offers to retry. */
private const val LOADING_TIMEOUT_MS = 15_000L

/**
 * The map tab: the metro scheme, a tapped station's card, and the route panel that finds the
 * fastest routes between the "from" and "to" stations. The first launch starts the tutorial here.
 */
@Composable
fun MetroMapScreen(repository: MetroRepository, navController: NavHostController, tutorialState: TutorialState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so one DataStore handle serves this screen across recompositions.
    val dataStore = remember { metroDataStore(context) }
    val auth = remember { FirebaseAuth.getInstance() }
    val firestore = remember { FirebaseFirestore.getInstance() }
    // The scheme is drawn dark when the theme background's luminance is below one half.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val newBadgeColor = Color.White

    // The scheme
    val stations = remember { mutableStateOf(emptyList<Station>()) }
    val lines = remember { mutableStateOf(emptyList<Line>()) }
    val linesMap = remember { mutableStateOf(emptyMap<String, Line>()) }
    val districts = remember { mutableStateOf(emptyList<District>()) }
    val lineNumbers = remember { mutableStateOf(emptyList<LineNumber>()) }
    // The loading flags below decide whether the centre shows a spinner, the retry message, or
    // nothing.
    val stationsLoaded = remember { mutableStateOf(false) }
    val linesLoaded = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    // Set only by the timeout effect; each load run clears it again.
    val isLoadingTimedOut = remember { mutableStateOf(false) }
    val stationHints = remember { mutableStateOf(emptyMap<String, StationHints>()) }
    val durationsMap = remember { mutableStateOf(emptyMap<String, Int>()) }
    val exitsMap = remember { mutableStateOf(emptyMap<String, List<ExitInfo>>()) }
    val sheetStationId = remember { mutableStateOf("") }
    val sheetLoading = remember { mutableStateOf(false) }
    // Bumped by the retry button; it keys both the load effect and the timeout effect, so a retry
    // restarts both.
    var reloadCount by remember { mutableIntStateOf(0) }

    // The route fields and panel
    val fromInput = remember { mutableStateOf("") }
    val toInput = remember { mutableStateOf("") }
    val activeField = remember { mutableStateOf(ActiveField.NONE) }
    val isPanelExpanded = remember { mutableStateOf(false) }
    val isDetailsExpanded = remember { mutableStateOf(false) }
    val selectedStationId = remember { mutableStateOf<String?>(null) }
    // Which of the found routes is shown; reset to 0 whenever the route list changes.
    val selectedRouteIndex = remember { mutableIntStateOf(0) }
    val addInfoDialogStation = remember { mutableStateOf<Station?>(null) }
    val showReport = remember { mutableStateOf(false) }
    val showFavoriteLimit = remember { mutableStateOf(false) }
    val scheduleStation = remember { mutableStateOf<Station?>(null) }
    val scheduleVisible = remember { mutableStateOf(false) }
    val fromFocusRequester = remember { FocusRequester() }
    val toFocusRequester = remember { FocusRequester() }
    val recentStations = remember { mutableStateOf(emptyList<Station>()) }
    val favoriteStations = remember { mutableStateOf(emptyList<Station>()) }
    val nearestStationId = remember { mutableStateOf<String?>(null) }
    // Starts from the current sign-in and is kept current by the auth listener below. The
    // favorites effect reloads when it changes.
    val currentUserUid = remember { mutableStateOf(auth.currentUser?.uid) }
    val userLocation = remember { mutableStateOf<Location?>(null) }

    // The map settings, kept current while the settings screen changes them
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // One observable flag per entry of MAP_SETTINGS, read from "app_settings" with that entry's
    // default when the key is absent.
    val settings = remember { MAP_SETTINGS.mapValues { (key, default) -> mutableStateOf(prefs.getBoolean(key, default)) } }
    // The listener mirrors changes made elsewhere, such as by the settings screen, into the flags
    // while this screen is composed; the returned disposable is handed the same prefs and
    // listener.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key != null) settings[key]?.value = p.getBoolean(key, MAP_SETTINGS.getValue(key))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        SharedPrefsListenerDisposable(prefs, listener)
    }
    // getValue cannot throw here because both keys are in MAP_SETTINGS.
    val isLocationAutoDetectEnabled = settings.getValue("location_auto_detect")
    val isAutoFillFromStationEnabled = settings.getValue("auto_fill_from_station")
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { currentUserUid.value = it.currentUser?.uid }
        auth.addAuthStateListener(listener)
        AuthListenerDisposable(auth, listener)
    }

    // Load: the saved scheme at once, Firestore when there is none or a refresh slot has passed;
    // names follow the translate setting, so switching it loads again.
    val translateNames by AppearanceManager.translateNames.collectAsState()
    // Restarts when the translate setting or reloadCount changes; Compose cancels the previous run
    // first.
    LaunchedEffect(translateNames, reloadCount) {
        isLoadingTimedOut.value = false
        val cache = repository.loadMetroCache()
        // A cached scheme is shown at once and ends the spinner, even if a fetch follows.
        if (cache != null) {
            stations.value = cache.stations
            lines.value = cache.lines
            linesMap.value = cache.lines.associateBy { it.id }
            districts.value = cache.districts
            lineNumbers.value = cache.lineNumbers
            isLoading.value = false
        }
        // The fetch runs when there is no cache, or when a cache exists but a refresh is due. In
        // the second case the cached data stays visible meanwhile.
        if (cache == null || repository.isMapSchemaRefreshDue()) {
            loadMetroData(
                repository, stations, stationsLoaded, linesLoaded, isLoading, isLoadingTimedOut, scope,
                lines, linesMap, districts, lineNumbers
            )
        }
        // Hints arrive through a callback and feed both the schedule button and route finding.
        repository.loadStationHints { stationHints.value = it }
        // A failure here is logged and leaves an empty durations map rather than stopping the
        // effect.
        durationsMap.value = try {
            repository.loadSegmentDurations()
        } catch (e: Exception) {
            Log.w("MetroMapScreen", "Segment durations unavailable", e)
            emptyMap()
        }
    }
    // Keyed on isLoading, so the timer restarts whenever loading starts again. The second check
    // after the 15,000 ms delay stops a load that just finished from being shown as timed out.
    LaunchedEffect(isLoading.value, reloadCount) {
        if (isLoading.value) {
            delay(LOADING_TIMEOUT_MS)
            if (isLoading.value) isLoadingTimedOut.value = true
        }
    }
    // Recent stations are resolved against the current station list, so they reload whenever the
    // list is replaced.
    LaunchedEffect(stations.value) {
        recentStations.value = loadRecentStations(dataStore, stations.value)
    }
    // Favorites reload when the stations change and when the user signs in or out.
    LaunchedEffect(stations.value, currentUserUid.value) {
        favoriteStations.value = loadFavorites(auth, dataStore, firestore, stations.value)
    }
    // Keyed on the boolean, so it fires when stations first appear, not each time a reload
    // replaces the list.
    LaunchedEffect(stations.value.isNotEmpty()) {
        if (stations.value.isNotEmpty()) startTutorialOnFirstLaunch(context, tutorialState)
    }

    // The nearest station, while location use is on and allowed
    val locationHelper = remember { LocationHelper() }
    // Permission is re-read after the request returns instead of using the result map, so a
    // partial grant is judged the same way as at start.
    var hasPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPermission = hasLocationPermission(context)
    }
    // Asks for fine and coarse location only when auto-detect is on and permission is missing.
    LaunchedEffect(isLocationAutoDetectEnabled.value) {
        if (isLocationAutoDetectEnabled.value && !hasPermission) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // The collect suspends for as long as both conditions hold. Turning the setting off or losing
    // permission restarts the effect, which cancels the collection.
    LaunchedEffect(isLocationAutoDetectEnabled.value, hasPermission) {
        if (isLocationAutoDetectEnabled.value && hasPermission) {
            locationUpdates(context).collect(
                LocationCollector(
                    isLocationAutoDetectEnabled, userLocation, locationHelper, stations,
                    nearestStationId, fromInput, isAutoFillFromStationEnabled, activeField
                )
            )
        }
    }

    // The route between the two fields' stations
    val fromStation = stationByName(stations.value, fromInput.value)
    // Either station is null until its field text resolves to a station by stationByName.
    val toStation = stationByName(stations.value, toInput.value)
    // Routes are recomputed only when an end station, the durations, the hints or the station list
    // changes, and are empty unless both ends resolve.
    val routes = remember(fromStation, toStation, durationsMap.value, stationHints.value, stations.value) {
        if (fromStation != null && toStation != null) {
            findRoutes(stations.value, durationsMap.value, stationHints.value, fromStation, toStation)
        } else emptyList()
    }
    // The effect runs after composition, so the next line must cope with a stale index.
    LaunchedEffect(routes) { selectedRouteIndex.intValue = 0 }
    // Example: index 2 with a new one-route list falls back to the first route until the reset
    // lands.
    val route = routes.getOrNull(selectedRouteIndex.intValue) ?: routes.firstOrNull()
    val hasRoute = route != null
    val routeStations = route?.stations.orEmpty()
    val totalSeconds = route?.totalSeconds ?: 0
    val timeFormat = remember { DateTimeFormatter.ofPattern("HH:mm") }
    // Fixed per route, so start and arrival times don't drift on recomposition. At 08:50 with 1500
    // s the panel shows 08:50 and 09:15.
    val now = remember(route) { LocalTime.now() }
    val transfers = computeTransfersCount(routeStations)
    // Example: 2 transfers give " · 2 " followed by transferWord(2); no transfers give an empty
    // suffix.
    val transfersText = if (transfers > 0) " · $transfers ${transferWord(transfers)}" else ""

    // The plain query is recomputed each composition and is passed on for display; the list itself
    // comes from the derived state below.
    val query = when (activeField.value) {
        ActiveField.FROM -> fromInput.value
        ActiveField.TO -> toInput.value
        ActiveField.NONE -> ""
    }.trim()
    // Remembered without keys; derivedStateOf tracks the state it reads, so it recomputes when the
    // active field, its text or the stations change.
    val suggestions = remember {
        derivedStateOf {
            val q = when (activeField.value) {
                ActiveField.FROM -> fromInput.value
                ActiveField.TO -> toInput.value
                ActiveField.NONE -> ""
            }.trim()
            // Only visible stations match. sortedBy on "not a prefix" puts prefix matches first,
            // because false sorts before true, and keeps the original order within each group. For
            // "par", "Park" comes before "Sparrow", and at most 8 are kept.
            if (q.isEmpty()) emptyList() else stations.value
                .filter { it.isVisible && it.name.contains(q, ignoreCase = true) }
                .sortedBy { !it.name.startsWith(q, ignoreCase = true) }
                .take(8)
        }
    }

    // The tutorial follows what the user does on the map
    LaunchedEffect(fromStation, toStation) {
        // Reported once per distinct pair of resolved ends.
        if (fromStation != null && toStation != null) tutorialState.onBothRoutePointsSet()
    }
    // Visibility is reported on every change, with whether a route exists; opening is reported
    // first.
    LaunchedEffect(isDetailsExpanded.value) {
        if (isDetailsExpanded.value) tutorialState.onDetailsOpened()
        tutorialState.onDetailsVisibilityChanged(isDetailsExpanded.value, hasRoute)
    }
    // Also fires on first composition, when there is no route yet.
    LaunchedEffect(hasRoute) {
        if (!hasRoute) tutorialState.onRouteClosed()
    }

    // Children stack in order: the scheme, the update time, the loading placeholder, the bottom
    // panel, then the schedule panel on top.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        MetroSchemeMap(
            stations = stations.value,
            lines = lines.value,
            districts = districts.value,
            lineNumbers = lineNumbers.value,
            isDark = isDark,
            showDistricts = settings.getValue("show_districts").value,
            showAddIcons = settings.getValue("show_restriction_badges").value,
            selectedStationId = selectedStationId.value,
            routeStationIds = routeStations.map { it.id }.toSet(),
            tutorialState = tutorialState,
            onStationClick = { station ->
                focusManager.clearFocus()
                selectedStationId.value = station.id
                tutorialState.onStationSelected()
            },
        )

        // Re-read when loading completes or the stations change; a stored time of 0 or less hides
        // the label.
        val updatedAt = remember(stationsLoaded.value, stations.value) {
            SchemaSyncPolicy.lastFetchedMillis(context, SchemaSyncPolicy.STATIONS).takeIf { it > 0 }
        }
        if (updatedAt != null) {
            Box(Modifier.align(Alignment.TopCenter)) {
                DataUpdatedText(SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(updatedAt)))
            }
        }

        // The centre placeholder appears only while there are no stations, so a cached or loaded
        // scheme is never covered.
        if (stations.value.isEmpty()) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The retry message shows after the timeout, or when loading ended without
                // stations; otherwise the spinner shows.
                if (isLoadingTimedOut.value || !isLoading.value) {
                    Text(stringResource(R.string.connection_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.connection_body), style = MaterialTheme.typography.bodyMedium)
                    // Setting isLoading before bumping reloadCount lets the restarted timeout
                    // effect start its 15-second wait.
                    Button(onClick = { isLoading.value = true; reloadCount++ }) { Text(stringResource(R.string.retry)) }
                } else {
                    CircularProgressIndicator()
                }
            }
        }

        // Either list or details counts as expanded, which hides the station card and squares the
        // panel's corners.
        val expanded = isPanelExpanded.value || isDetailsExpanded.value
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            val hintStation = stations.value.firstOrNull { it.id == selectedStationId.value }
            // The card shows only for a tapped station that exists in the current list, and only
            // while the panel is collapsed.
            if (hintStation != null && !expanded) {
                val isFavorite = favoriteStations.value.any { it.id == hintStation.id }
                StationHintCard(
                    station = hintStation,
                    line = linesMap.value[hintStation.lineId],
                    isDark = isDark,
                    newBadgeColor = newBadgeColor,
                    tutorialState = tutorialState,
                    favoriteButton = if (currentUserUid.value == null) null else {
                        {
                            // Favorites are offered only to a signed-in user; the button can raise
                            // showFavoriteLimit, which opens the dialog at the end.
                            FavoriteButtonContent(
                                isFavorite, hintStation, scope, auth, dataStore, firestore, favoriteStations, showFavoriteLimit
                            )()
                        }
                    },
                    onFrom = {
                        if (toInput.value.trim().equals(hintStation.name, ignoreCase = true)) toInput.value = ""
                        fromInput.value = hintStation.name
                        selectedStationId.value = null
                        tutorialState.onDirectionChosen(if (toInput.value.isBlank()) TutorialTarget.ROUTE_FIELD_TO else null)
                    },
                    onTo = {
                        if (fromInput.value.trim().equals(hintStation.name, ignoreCase = true)) fromInput.value = ""
                        toInput.value = hintStation.name
                        selectedStationId.value = null
                        tutorialState.onDirectionChosen(if (fromInput.value.isBlank()) TutorialTarget.ROUTE_FIELD_FROM else null)
                    },
                    onAddInfoClick = { addInfoDialogStation.value = hintStation },
                    onSchedule = if (stationHints.value[hintStation.id] != null) { { scheduleStation.value = hintStation } } else null,
                    onClose = { selectedStationId.value = null },
                )
            }
            // Shared by the panel's button bar and the bottom padding that keeps the list clear of
            // it.
            val buttonBarHeight = 48.dp
            Surface(
                // The lists open over the lower part of the map; the details take the whole screen.
                modifier = when {
                    // Details are checked first because expanded is also true for them. Then come
                    // the open list at 70% height, the 76 dp bar with no route, and the summary
                    // sized to its content.
                    isDetailsExpanded.value -> Modifier.fillMaxSize()
                    expanded -> Modifier.fillMaxWidth().fillMaxHeight(0.7f)
                    !hasRoute -> Modifier.fillMaxWidth().height(76.dp)
                    else -> Modifier.fillMaxWidth().wrapContentHeight()
                },
                shape = if (expanded) RectangleShape else RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 6.dp,
            ) {
                // The call returns the panel content, which is invoked at once; the holders passed
                // here let it write back into this screen's state.
                MetroMapScreenRouteContent(
                    keyboardController = keyboardController,
                    bottomPadding = if (isPanelExpanded.value) buttonBarHeight + 20.dp else 0.dp,
                    tutorialState = tutorialState,
                    focusManager = focusManager,
                    suggestions = suggestions,
                    query = query,
                    isDark = isDark,
                    scope = scope,
                    dataStore = dataStore,
                    auth = auth,
                    firestore = firestore,
                    hasRoute = hasRoute,
                    buttonBarHeight = buttonBarHeight,
                    isPanelExpanded = isPanelExpanded,
                    activeField = activeField,
                    fromFocusRequester = fromFocusRequester,
                    toFocusRequester = toFocusRequester,
                    isDetailsExpanded = isDetailsExpanded,
                    fromInput = fromInput,
                    toInput = toInput,
                    stations = stations,
                    selectedStationId = selectedStationId,
                    newBadgeColor = newBadgeColor,
                    lines = lines,
                    recentStations = recentStations,
                    nearestStationId = nearestStationId,
                    currentUserUid = currentUserUid,
                    favoriteStations = favoriteStations,
                    coroutineScope = scope,
                    totalSeconds = totalSeconds,
                    routeStations = routeStations,
                    startTimeStr = now.format(timeFormat),
                    arrivalStr = now.plusSeconds(totalSeconds.toLong()).format(timeFormat),
                    addInfoDialogStation = addInfoDialogStation,
                    routes = routes,
                    selectedRouteIndex = selectedRouteIndex,
                    transfersText = transfersText,
                    repo = repository,
                    stationHints = stationHints,
                    durationsMap = durationsMap,
                    exitsMap = exitsMap,
                    sheetStationId = sheetStationId,
                    sheetLoading = sheetLoading,
                    showReport = showReport,
                )()
            }
        }
        // Read once so the effect key and the panel use the same station.
        val scheduled = scheduleStation.value
        // The panel is first composed with scheduleVisible false, and the effect then sets it
        // true. Dismissing clears scheduleStation, which removes the panel.
        LaunchedEffect(scheduled) { scheduleVisible.value = scheduled != null }
        if (scheduled != null) {
            TrainSchedulePanel(
                stationName = scheduled.name,
                stationHints = stationHints.value[scheduled.id] ?: StationHints(),
                visibleState = scheduleVisible,
                onDismiss = { scheduleStation.value = null },
            )
        }
    }

    // Drawn outside the Box, so the dialog does not depend on the map layout.
    addInfoDialogStation.value?.let { station ->
        StationAddInfoDialog(
            station = station,
            onDismiss = { addInfoDialogStation.value = null },
            onShowSchedule = if (stationHints.value[station.id] != null) { { scheduleStation.value = station } } else null,
        )
    }
    // Always composed; it is given the shared sheet state and decides from it what to show.
    ExitsSheet(sheetStationId, sheetLoading, exitsMap, stations.value)
    // Both dismissing and confirming only clear the flag.
    if (showFavoriteLimit.value) {
        AlertDialog(
            onDismissRequest = { showFavoriteLimit.value = false },
            confirmButton = { TextButton(onClick = { showFavoriteLimit.value = false }) { Text(stringResource(R.string.understood)) } },
            title = { Text(stringResource(R.string.fav_limit)) },
            text = { Text(stringResource(R.string.fav_limit_body)) },
        )
    }
}
