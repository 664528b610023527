/*
 * Renders the route panel as one of four layouts, picked from isPanelExpanded, isDetailsExpanded
 * and hasRoute, with a button bar laid over the bottom. The caller owns every piece of UI state as
 * MutableState objects. The code reads and writes them directly and passes them to section
 * composables and handler functions. It keeps only remembered interaction sources, a scroll state
 * and cached derived lists of its own. Route data such as routes, routeStations, totalSeconds and
 * the time strings are plain constructor values, so they change only when the caller passes a new
 * instance. The route text fields are disabled, so taps reach handleFieldClick through a clickable
 * modifier, and a LaunchedEffect moves focus and keyboard to the active field.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

// Content of the route panel inside MetroMapScreen: the from/to fields, the route summary,
// the route variant chips, the route details and the bottom buttons.
internal class MetroMapScreenRouteContent(
    private val keyboardController: SoftwareKeyboardController?,
    private val bottomPadding: Dp,
    private val tutorialState: TutorialState,
    private val focusManager: FocusManager,
    private val suggestions: State<List<Station>>,
    private val query: String,
    private val isDark: Boolean,
    private val scope: CoroutineScope,
    private val dataStore: DataStore<Preferences>,
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val hasRoute: Boolean,
    private val buttonBarHeight: Dp,
    private val isPanelExpanded: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val fromFocusRequester: FocusRequester,
    private val toFocusRequester: FocusRequester,
    private val isDetailsExpanded: MutableState<Boolean>,
    private val fromInput: MutableState<String>,
    private val toInput: MutableState<String>,
    private val stations: MutableState<List<Station>>,
    private val selectedStationId: MutableState<String?>,
    private val newBadgeColor: Color,
    private val lines: MutableState<List<Line>>,
    private val recentStations: MutableState<List<Station>>,
    private val nearestStationId: MutableState<String?>,
    private val currentUserUid: MutableState<String?>,
    private val favoriteStations: MutableState<List<Station>>,
    private val coroutineScope: CoroutineScope,
    private val totalSeconds: Int,
    private val routeStations: List<Station>,
    private val startTimeStr: String,
    private val arrivalStr: String,
    private val addInfoDialogStation: MutableState<Station?>,
    private val routes: List<RouteResult>,
    private val selectedRouteIndex: MutableState<Int>,
    private val transfersText: String,
    private val repo: MetroRepository,
    private val stationHints: MutableState<Map<String, StationHints>>,
    private val durationsMap: MutableState<Map<String, Int>>,
    private val exitsMap: MutableState<Map<String, List<ExitInfo>>>,
    private val sheetStationId: MutableState<String>,
    private val sheetLoading: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
) {

    // Composable entry point, so the caller must call it as instance() from inside composition.
    // Every recomposition reads the MutableState fields again, so writes from any handler re-run
    // the branch selection below.
    @Composable
    operator fun invoke() {
        // One Box holds both the selected branch and the button bar, so the bar can be aligned to
        // the bottom over the branch content.
        Box(modifier = Modifier.fillMaxWidth()) {
            // Keyed on panel expansion and the active field only. Switching from FROM to TO while
            // the panel is open restarts the effect and moves focus. A change of isDetailsExpanded
            // alone does not restart it; it is only read as a guard when the effect runs.
            LaunchedEffect(isPanelExpanded.value, activeField.value) {
                if (isPanelExpanded.value && !isDetailsExpanded.value) {
                    when (activeField.value) {
                        ActiveField.FROM -> fromFocusRequester.requestFocus()
                        ActiveField.TO -> toFocusRequester.requestFocus()
                        else -> Unit
                    }
                    // Runs for any active field value once the guard holds, including values that
                    // match neither FROM nor TO, so the keyboard can open with no field focused. A
                    // null controller makes this a no-op.
                    keyboardController?.show()
                }
            }
            // Branches are tested in order: panel open with details closed shows the search lists;
            // details closed with a route shows the summary; no route with the panel closed shows
            // the bare fields; details open shows the full details. Because the third test comes
            // before the fourth, no route with the panel closed and details open shows the bare
            // fields. Panel open with details open falls through to the details layout.
            if (isPanelExpanded.value && !isDetailsExpanded.value) {
                // Показываем списки подсказок, станций, недавних и избранных, пока панель развёрнута и детали свёрнуты
                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                        .padding(bottom = bottomPadding)
                ) {
                    // Each section is a single lazy item, so a whole section is composed or
                    // disposed as one unit as the list scrolls.
                    item {
                        // This is the only call in this branch that receives the two focus
                        // requesters, which the LaunchedEffect above targets.
                        RouteFieldsSection(
                            tutorialState, fromFocusRequester, focusManager, toFocusRequester, fromInput,
                            activeField, toInput, stations, selectedStationId, isPanelExpanded
                        )
                    }
                    item {
                        // The only section given the live suggestions state and the query string.
                        // It also gets scope and dataStore along with both inputs and
                        // recentStations.
                        SuggestionsItem(
                            suggestions, activeField, query, isDark, newBadgeColor, focusManager, scope,
                            dataStore, lines, toInput, fromInput, recentStations, isPanelExpanded
                        )
                    }
                    item {
                        // Gets nearestStationId together with the station and line lists and the
                        // same input and panel states as the other sections.
                        NearestStationSection(
                            nearestStationId, stations, focusManager, lines, isDark, selectedStationId,
                            isPanelExpanded, activeField, toInput, fromInput, newBadgeColor
                        )
                    }
                    item {
                        // Recent stations come from the same recentStations state that
                        // SuggestionsItem also receives.
                        RecentSection(
                            recentStations, focusManager, lines, selectedStationId, isPanelExpanded,
                            activeField, toInput, fromInput, isDark, newBadgeColor
                        )
                    }
                    item {
                        // The only section given auth, firestore and currentUserUid next to the
                        // favorites state. Signed-in data and dataStore both flow through here
                        // with scope.
                        FavoritesSection(
                            scope, auth, dataStore, firestore, focusManager, isDark, currentUserUid,
                            favoriteStations, lines, selectedStationId, isPanelExpanded, activeField,
                            toInput, fromInput, newBadgeColor
                        )
                    }
                }
            } else if (!isDetailsExpanded.value && hasRoute) {
                // Summary layout. Reaching it means the panel is collapsed, because the first
                // branch failed while details are closed. It also requires hasRoute.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .wrapContentHeight()
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Remembered so the clickable keeps the same interaction source across
                        // recompositions. With indication = null, taps show no ripple.
                        val fromFieldInteraction = remember { MutableInteractionSource() }
                        // The field is disabled, so it cannot be typed into. The clickable
                        // modifier reacts to taps instead. The disabled colors are set to the
                        // normal onSurface, outline and onSurfaceVariant colors so the field does
                        // not look greyed out.
                        OutlinedTextField(
                            value = fromInput.value,
                            onValueChange = { newValue ->
                                onSummaryFromInputChanged(
                                    focusManager, fromInput, toInput, stations, selectedStationId,
                                    isPanelExpanded, activeField, newValue
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .clickable(
                                    interactionSource = fromFieldInteraction,
                                    indication = null
                                ) {
                                    // The FROM and TO fields make the same call and differ only in
                                    // the last argument, which tells handleFieldClick which field
                                    // was tapped.
                                    handleFieldClick(
                                        keyboardController, coroutineScope, isPanelExpanded, activeField,
                                        fromFocusRequester, toFocusRequester, ActiveField.FROM
                                    )
                                }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        // Focus on this field writes the same activeField state
                                        // the LaunchedEffect is keyed on.
                                        activeField.value = ActiveField.FROM
                                    }
                                },
                            enabled = false,
                            label = { Text("Откуда") },
                            trailingIcon = {
                                if (fromInput.value.isNotEmpty()) {
                                    // Clearing only empties the text. Station selection and the
                                    // route are left to whatever reads fromInput.
                                    IconButton(onClick = { fromInput.value = "" }) { Text("✕") }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                                disabledBorderColor = MaterialTheme.colorScheme.outline,
                                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Small 41 by 32 dp circular swap button sitting between the two fields.
                        Surface(
                            modifier = Modifier.height(41.dp).width(32.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize().clickable {
                                    // Swaps through a temporary. With from "A" and to "B", the
                                    // result is from "B" and to "A"; without the temporary, both
                                    // would end as "B". No other state is touched here.
                                    val from = fromInput.value
                                    fromInput.value = toInput.value
                                    toInput.value = from
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("⇄")
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        val toFieldInteraction = remember { MutableInteractionSource() }
                        // Mirror of the FROM field, wired to onSummaryToInputChanged with the
                        // argument order flipped so toInput comes first.
                        OutlinedTextField(
                            value = toInput.value,
                            onValueChange = { newValue ->
                                onSummaryToInputChanged(
                                    focusManager, toInput, fromInput, stations, selectedStationId,
                                    isPanelExpanded, activeField, newValue
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .clickable(
                                    interactionSource = toFieldInteraction,
                                    indication = null
                                ) {
                                    handleFieldClick(
                                        keyboardController, coroutineScope, isPanelExpanded, activeField,
                                        fromFocusRequester, toFocusRequester, ActiveField.TO
                                    )
                                }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        activeField.value = ActiveField.TO
                                    }
                                },
                            enabled = false,
                            label = { Text("Куда") },
                            trailingIcon = {
                                if (toInput.value.isNotEmpty()) {
                                    // Clears only the destination text, like the FROM clear
                                    // button.
                                    IconButton(onClick = { toInput.value = "" }) { Text("✕") }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                                disabledBorderColor = MaterialTheme.colorScheme.outline,
                                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // Summary block: total duration, the chain of line badges and the
                    // departure-to-arrival times in one centered row, at least 36 dp tall.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .wrapContentHeight()
                            .defaultMinSize(minHeight = 36.dp)
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .wrapContentHeight()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // totalSeconds is the constructor value for the route currently passed
                            // in, rendered through formatDurationHuman.
                            Text(
                                text = formatDurationHuman(totalSeconds),
                                modifier = Modifier.padding(end = 12.dp),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Линии маршрута без повторов подряд идущих
                            val routeLineIds = remember(routeStations) {
                                // Collapses consecutive repeats of the same line id. Stations on
                                // lines [1,1,2,2,1] give [1,2,1], so a line re-entered later
                                // appears again. Keyed on routeStations, so it is recomputed only
                                // when an unequal list arrives. An empty route gives an empty list
                                // and no badges.
                                val result = mutableListOf<String>()
                                for (lineId in routeStations.map { it.lineId }) {
                                    if (result.isNotEmpty() && result.last() == lineId) continue
                                    result.add(lineId)
                                }
                                result
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each entry draws one badge, followed by a separator unless it is
                                // the last entry.
                                routeLineIds.forEachIndexed { index, lineId ->
                                    val line = lines.value.firstOrNull { it.id == lineId }
                                    // The id may be missing from lines.value. In that case a blank
                                    // 20 dp spacer keeps the badge positions and separators
                                    // aligned.
                                    if (line != null) {
                                        // The color string is picked by isDark and parsed with
                                        // android.graphics.Color.parseColor, which throws
                                        // IllegalArgumentException on a string it cannot read.
                                        // Line colors therefore must be in a form it accepts, such
                                        // as "#RRGGBB".
                                        Box(
                                            modifier = Modifier
                                                .size(20.dp)
                                                .background(
                                                    color = Color(
                                                        android.graphics.Color.parseColor(
                                                            if (isDark) line.darkColor else line.color
                                                        )
                                                    ),
                                                    shape = RoundedCornerShape(7.dp)
                                                ),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The badge text is the line id itself, drawn in
                                            // newBadgeColor on the line color.
                                            Text(
                                                text = line.id,
                                                color = newBadgeColor,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                    } else {
                                        Spacer(modifier = Modifier.size(20.dp))
                                    }
                                    // N badges get N-1 separators. For [1,2,1], icons follow
                                    // indices 0 and 1 only.
                                    if (index < routeLineIds.size - 1) {
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Icon(
                                            painter = painterResource(id = R.drawable.polygon),
                                            contentDescription = "Пересадка",
                                            tint = MaterialTheme.colorScheme.onSurface
                                        )
                                        Spacer(modifier = Modifier.width(6.dp))
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Plain concatenation of the two preformatted time strings passed
                                // in by the caller.
                                Text(
                                    text = "$startTimeStr - $arrivalStr",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // Only the two ends of the whole route are checked for extra info, not
                    // intermediate stations or transfers.
                    val firstStation = routeStations.firstOrNull()
                    val lastStation = routeStations.lastOrNull()
                    // listOfNotNull drops the nulls and keeps first before last. A one-station
                    // route has the same id at both ends, so it gives one chip. A blank addInfo at
                    // the end gives only the first station. An empty route gives nothing, and the
                    // section below is skipped.
                    val addInfoStations = listOfNotNull(
                        if (firstStation != null && firstStation.addInfo.isNotBlank()) firstStation else null,
                        if (lastStation != null && lastStation.addInfo.isNotBlank() &&
                            lastStation.id != firstStation?.id
                        ) lastStation else null
                    )
                    if (addInfoStations.isNotEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            for (station in addInfoStations) {
                                // remember(station) keeps one lambda instance per station across
                                // recompositions, so the chip gets a stable click callback.
                                RouteAddInfoChip(
                                    station.addInfo,
                                    remember(station) {
                                        {
                                            // Hands the station and the dialog state to
                                            // onSummaryStationInfoClicked. The details layout
                                            // writes the same addInfoDialogStation state directly.
                                            onSummaryStationInfoClicked(
                                                station, addInfoDialogStation
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))
                    // The variant chips and the details and close buttons form one tutorial
                    // target, so the highlight covers both together.
                    Column(
                        modifier = Modifier.tutorialTarget(tutorialState, TutorialTarget.ROUTE_VARIANTS_AND_DETAILS)
                    ) {
                        // Variant chips appear only with at least two routes, since a single route
                        // leaves nothing to choose.
                        if (routes.size > 1) {
                            // Cached per routes list: durations come straight from each result,
                            // and transfer counts from computeTransfersCount over each route's
                            // stations. Both lists are mapped from the same routes, so their
                            // indices line up with the chips.
                            val routeDurations = remember(routes) { routes.map { it.totalSeconds } }
                            val routeTransfers = remember(routes) {
                                routes.map { computeTransfersCount(it.stations) }
                            }
                            // Shared by horizontalScroll on the Row and the fade drawing on the
                            // Box, so the fades follow the live scroll position.
                            val scrollState = rememberScrollState()
                            // Затухание краёв прокручиваемого ряда вариантов
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                    .drawWithContent {
                                        // Content is drawn first so the DstIn rectangles that
                                        // follow act as alpha masks on it. The Offscreen
                                        // compositing strategy set above keeps this masking inside
                                        // the layer instead of cutting into whatever lies behind
                                        // the panel.
                                        drawContent()
                                        // The right fade shows only while more content lies to the
                                        // right. When the chips fit, maxValue and value are both
                                        // 0, so neither fade is drawn. Black to transparent under
                                        // DstIn keeps the content opaque at the start of the last
                                        // 40 dp and fades it out to the right edge.
                                        if (scrollState.value < scrollState.maxValue) {
                                            val fadeWidth = 40.dp.toPx()
                                            drawRect(
                                                brush = Brush.horizontalGradient(
                                                    colors = listOf(Color.Black, Color.Transparent),
                                                    startX = size.width - fadeWidth,
                                                    endX = size.width
                                                ),
                                                blendMode = BlendMode.DstIn
                                            )
                                        }
                                        // The left fade appears as soon as the row has scrolled at
                                        // all. Transparent to black hides the content at the left
                                        // edge and restores it by 40 dp.
                                        if (scrollState.value > 0) {
                                            val fadeWidth = 40.dp.toPx()
                                            drawRect(
                                                brush = Brush.horizontalGradient(
                                                    colors = listOf(Color.Transparent, Color.Black),
                                                    startX = 0f,
                                                    endX = fadeWidth
                                                ),
                                                blendMode = BlendMode.DstIn
                                            )
                                        }
                                    }
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .heightIn(min = 36.dp)
                                        .padding(horizontal = 12.dp, vertical = 4.dp)
                                        .horizontalScroll(scrollState),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Only the index is used. Duration and transfers are read from
                                    // the cached lists, and the getOrNull fallbacks of 0 apply
                                    // only if those lists ever differed in size from routes.
                                    routes.forEachIndexed { index, _ ->
                                        val selected = selectedRouteIndex.value == index
                                        val duration = routeDurations.getOrNull(index) ?: 0
                                        val transfersCount = routeTransfers.getOrNull(index) ?: 0
                                        // The label is the formatted duration followed by the
                                        // transfer count, so a variant with 2 transfers ends in "·
                                        // 2". The chip is selected when selectedRouteIndex equals
                                        // its index, and uses primary colors when selected.
                                        FilterChip(
                                            selected = selected,
                                            onClick = remember(index) {
                                                {
                                                    // Remembered per index. The lambda captures the
                                                    // selectedRouteIndex field, which this instance
                                                    // never reassigns, so keying on index alone is
                                                    // enough.
                                                    onSummaryRouteIndexSelected(
                                                        index, selectedRouteIndex
                                                    )
                                                }
                                            },
                                            label = {
                                                Text("${formatDurationHuman(duration)} · $transfersCount")
                                            },
                                            modifier = Modifier
                                                .padding(horizontal = 6.dp)
                                                .defaultMinSize(minHeight = 36.dp)
                                                .heightIn(min = 36.dp),
                                            colors = FilterChipDefaults.filterChipColors(
                                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                                labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                                            ),
                                            border = FilterChipDefaults.filterChipBorder(
                                                enabled = true,
                                                selected = selected
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onSummaryDetailsClicked gets the focus manager and both expansion
                            // flags, which decide the next branch.
                            Button(
                                onClick = {
                                    onSummaryDetailsClicked(
                                        focusManager, isDetailsExpanded, isPanelExpanded
                                    )
                                },
                                modifier = Modifier.height(40.dp)
                            ) {
                                Text("Подробнее")
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // This close button and the one in the bottom bar share the
                            // ROUTE_CLOSE tutorial target. They are never on screen together,
                            // because the bar is hidden in this summary state and its close button
                            // shows only with details open.
                            Surface(
                                modifier = Modifier.height(40.dp).width(40.dp)
                                    .tutorialTarget(tutorialState, TutorialTarget.ROUTE_CLOSE),
                                shape = RoundedCornerShape(100.dp),
                                color = MaterialTheme.colorScheme.secondaryContainer
                            ) {
                                // Clears focus first, then both inputs, then collapses details and
                                // panel. With both flags false, the next layout depends on
                                // hasRoute. That is a constructor value, so it follows whatever
                                // the caller passes on the next composition.
                                Box(
                                    modifier = Modifier.fillMaxSize().clickable {
                                        focusManager.clearFocus()
                                        fromInput.value = ""
                                        toInput.value = ""
                                        isDetailsExpanded.value = false
                                        isPanelExpanded.value = false
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("✕")
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            } else if (!hasRoute && !isPanelExpanded.value) {
                // Bare-field layout for when there is no route and the panel is closed. It uses
                // the same row as the summary, but with onFields handlers, tutorial targets on
                // each field and bottomPadding under it.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .wrapContentHeight()
                        .padding(bottom = bottomPadding)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val fromFieldInteraction = remember { MutableInteractionSource() }
                        // Same disabled-field pattern as the summary, with an extra
                        // ROUTE_FIELD_FROM tutorial target placed before the clickable.
                        OutlinedTextField(
                            value = fromInput.value,
                            onValueChange = { newValue ->
                                onFieldsFromInputChanged(
                                    focusManager, fromInput, toInput, stations, selectedStationId,
                                    isPanelExpanded, activeField, newValue
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .tutorialTarget(tutorialState, TutorialTarget.ROUTE_FIELD_FROM)
                                .clickable(
                                    interactionSource = fromFieldInteraction,
                                    indication = null
                                ) {
                                    // Identical to the summary tap path: handleFieldClick opens
                                    // the panel logic with FROM as the tapped field.
                                    handleFieldClick(
                                        keyboardController, coroutineScope, isPanelExpanded, activeField,
                                        fromFocusRequester, toFocusRequester, ActiveField.FROM
                                    )
                                }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        activeField.value = ActiveField.FROM
                                    }
                                },
                            enabled = false,
                            label = { Text("Откуда") },
                            trailingIcon = {
                                if (fromInput.value.isNotEmpty()) {
                                    IconButton(onClick = { fromInput.value = "" }) { Text("✕") }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                                disabledBorderColor = MaterialTheme.colorScheme.outline,
                                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Surface(
                            modifier = Modifier.height(41.dp).width(32.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize().clickable {
                                    // Same temporary swap as in the summary row.
                                    val from = fromInput.value
                                    fromInput.value = toInput.value
                                    toInput.value = from
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("⇄")
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        val toFieldInteraction = remember { MutableInteractionSource() }
                        // Destination field wired to onFieldsToInputChanged and tagged
                        // ROUTE_FIELD_TO for the tutorial.
                        OutlinedTextField(
                            value = toInput.value,
                            onValueChange = { newValue ->
                                onFieldsToInputChanged(
                                    focusManager, toInput, fromInput, stations, selectedStationId,
                                    isPanelExpanded, activeField, newValue
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .tutorialTarget(tutorialState, TutorialTarget.ROUTE_FIELD_TO)
                                .clickable(
                                    interactionSource = toFieldInteraction,
                                    indication = null
                                ) {
                                    handleFieldClick(
                                        keyboardController, coroutineScope, isPanelExpanded, activeField,
                                        fromFocusRequester, toFocusRequester, ActiveField.TO
                                    )
                                }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        activeField.value = ActiveField.TO
                                    }
                                },
                            enabled = false,
                            label = { Text("Куда") },
                            trailingIcon = {
                                if (toInput.value.isNotEmpty()) {
                                    IconButton(onClick = { toInput.value = "" }) { Text("✕") }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                                disabledBorderColor = MaterialTheme.colorScheme.outline,
                                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                    // A weighted spacer takes whatever height is left in the column below the
                    // fields.
                    Spacer(modifier = Modifier.weight(1f))
                }
            } else if (isDetailsExpanded.value) {
                // Full-details layout. Its bottom padding equals buttonBarHeight, so the end of
                // the details is not covered by the bar aligned to the Box bottom.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(bottom = buttonBarHeight)
                ) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(top = 10.dp, bottom = 3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Same duration text as the summary, but this header has no line
                            // badges.
                            Text(
                                text = formatDurationHuman(totalSeconds),
                                modifier = Modifier.padding(end = 12.dp),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "$startTimeStr - $arrivalStr",
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // transfersText is a preformatted constructor value placed right
                                // after the time range, with no spacer between them.
                                Text(
                                    text = transfersText,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // weight(1f) gives the details list the height left after the header.
                    // RouteDetailsFull is also told to stay within 560 dp.
                    Box(
                        modifier = Modifier.weight(1f)
                            .fillMaxWidth()
                    ) {
                        // Receives the current snapshot values of lines, hints and durations.
                        // Opening exits routes the station id through openExitsSheetFor with the
                        // repository and the sheet states. The info callback sets
                        // addInfoDialogStation directly, unlike the summary chips, which go
                        // through onSummaryStationInfoClicked.
                        RouteDetailsFull(
                            routeStations,
                            lines.value,
                            stationHints.value,
                            durationsMap.value,
                            maxHeight = 560.dp,
                            onOpenExits = { stationId ->
                                openExitsSheetFor(repo, exitsMap, sheetStationId, sheetLoading, stationId)
                            },
                            onAddInfoClick = { st ->
                                addInfoDialogStation.value = st
                            }
                        )
                    }
                }
            }
            // Нижняя панель кнопок
            val showButtonBar = !(!isPanelExpanded.value && !isDetailsExpanded.value && hasRoute)
            // By De Morgan this equals panel open, or details open, or no route. Only the summary
            // state hides the bar, because the summary draws its own details and close row. In the
            // bare-field state the bar is shown, but neither inner condition holds, so it is an
            // empty row of buttonBarHeight.
            if (showButtonBar) {
                // Aligned to the bottom of the outer Box over the branch content. Its height is
                // the same buttonBarHeight the details layout reserves as padding.
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .height(buttonBarHeight),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Details buttons win over Done. With both flags true, Back, Report and Close
                    // are shown.
                    if (isDetailsExpanded.value) {
                        // onBackClicked also receives activeField, unlike the details button, so
                        // going back can decide which field becomes active.
                        Button(
                            onClick = {
                                onBackClicked(
                                    focusManager, isDetailsExpanded, isPanelExpanded, activeField
                                )
                            },
                            modifier = Modifier.height(40.dp)
                        ) {
                            Text("Назад")
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick = { showReport.value = true },
                            modifier = Modifier.height(40.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentColor = MaterialTheme.colorScheme.onSecondary
                            )
                        ) {
                            Text("Отчёт")
                        }
                        // The dialog is composed inside this details-only block. If details
                        // collapse while showReport is still true, the dialog leaves the screen
                        // and returns when details reopen, until onDismiss resets the flag.
                        if (showReport.value) {
                            FeedbackDialog(onDismiss = { showReport.value = false })
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Surface(
                            modifier = Modifier.height(40.dp).width(40.dp)
                                .tutorialTarget(tutorialState, TutorialTarget.ROUTE_CLOSE),
                            shape = RoundedCornerShape(100.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize().clickable {
                                    // Same close sequence as the summary close button: focus,
                                    // inputs, then both flags.
                                    focusManager.clearFocus()
                                    fromInput.value = ""
                                    toInput.value = ""
                                    isDetailsExpanded.value = false
                                    isPanelExpanded.value = false
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("✕")
                            }
                        }
                    } else if (isPanelExpanded.value && !isDetailsExpanded.value) {
                        // Done appears only while the search lists are shown, that is, panel open
                        // and details closed.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // onDoneClicked gets the focus manager, the panel flag and the active
                            // field, but not the details flag.
                            Button(
                                onClick = {
                                    onDoneClicked(
                                        focusManager, isPanelExpanded, activeField
                                    )
                                }
                            ) {
                                Text("Готово")
                            }
                        }
                    }
                }
            }
        }
    }
}
