/*
 * Renders the details of one route segment with Jetpack Compose. The top-level composable takes a
 * segment's stations and shows a header with a direction badge and, for the first segment only, an
 * add-info chip. It then highlights recommended train cars, resolved in priority order: numeric
 * exit positions, station hints, spec parsing, and finally a computed fallback. Below the cars it
 * shows advice text and the headway interval. The class of the same name is invoked once per lazy
 * list item: it looks up the segment by index, resolves the line colour and fills the slots of
 * SegmentBlock. Expansion state lives in the shared segmentExpanded map, and the exits button
 * appears only after the final segment.
 */
package com.lanlaren.metroapp

import android.graphics.Color as AndroidColor
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RouteDetailsSegmentContent(
    seg: List<Station>,
    linesMap: Map<String, Line>,
    stationHints: Map<String, StationHints>,
    segIndex: Int,
    routeStations: List<Station>,
    onShowAddInfo: (Station) -> Unit,
    segments: List<List<Station>>,
    segColor: Color,
    newBadgeColor: Color,
    innerModifier: Modifier
) {
    // seg must be non-empty, because first() and last() throw NoSuchElementException on an empty
    // list; a one-station segment uses the same station as both ends.
    val firstStation = seg.first()
    val lastStation = seg.last()

    // направление
    val direction = computeDirection(firstStation.id, lastStation.id, linesMap)

    // нормализованный exit (если у последней станции его нет — берём firstStation.exit)
    val rawExit = lastStation.exit ?: firstStation.exit
    // Trimming and lowercasing normalise the exit, so " North " becomes "north"; a null exit stays
    // null.
    val preferredExitLower = rawExit?.lowercase()?.trim()

    // вызываем computePreferredWagons под try/catch, ошибка не роняет экран
    val preferredWagonsSafe = try {
        // The try/catch catches any Throwable, so a failure inside computePreferredWagons falls
        // back to data instead of crashing the composition.
        computePreferredWagons(
            fromStationId = firstStation.id,
            toStationId = lastStation.id,
            preferredExit = preferredExitLower,
            linesMap = linesMap,
            stationHints = stationHints
        )
    } catch (e: Throwable) {
        // The fallback prefers the arrival station's own preferredWagons; a fixed order is used
        // only when that station has no hints or no list.
        val hint = stationHints[lastStation.id]
        hint?.preferredWagons ?: listOf(2, 1, 3, 0, 4)
    }

    val hints = stationHints[lastStation.id]
    // The headway comes from the arrival station's hints, falling back to the departure station
    // when the arrival has no hints or a null headwaySeconds.
    val interval = hints?.headwaySeconds ?: stationHints[firstStation.id]?.headwaySeconds

    Column(
        modifier = innerModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- ЗАГОЛОВОК (название станции + направление) ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the name all remaining width, so the direction badge keeps its
            // natural size at the end of the row.
            Text(
                text = hyphenateName(firstStation.name, 10),
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge appears only when a direction was resolved and its name contains
            // non-whitespace characters.
            if (direction != null && direction.directionName.isNotBlank()) {
                Box(modifier = Modifier
                    .background(color = segColor, shape = RoundedCornerShape(7.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart) {

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(direction.directionName, color = newBadgeColor, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.width(6.dp))
                        Icon(painterResource(R.drawable.ic_towards), contentDescription = "в направление", modifier = Modifier.size(16.dp), tint = newBadgeColor)
                    }
                }
            }
        }

        // The add-info chip is tied to the route's start, so it is considered only for the first
        // segment.
        if (segIndex == 0) {
            val first = routeStations.firstOrNull()
            // The chip shows only when the route's first station is this segment's first station
            // and has non-blank addInfo.
            if (first != null && first.id == firstStation.id && first.addInfo.isNotBlank()) {
                // remember keyed on the callback and the station keeps the click lambda identity
                // stable across recompositions until either key changes.
                val onClick = remember(onShowAddInfo, first) { { onShowAddInfo(first) } }
                RouteAddInfoChip(first.addInfo, onClick)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // --- РЕСУРСЫ ВАГОНОВ (иконки/позиции) ---
        val wagonRes = R.drawable.wagon
        val mainWagonRes = R.drawable.main_wagon

        // --- Подготовка для parse exit ---
        // вычисляем candidate exit
        val arrivalStation = lastStation
        // A segIndex at or past the final index counts as last; with an empty segments list, size
        // - 1 is -1, so every index counts as last.
        val isLastSegment = segIndex >= segments.size - 1

        // The travel direction matters only for spec parsing through isSouth; numeric parsing
        // receives dir itself.
        val dir = determineTravelDirection(firstStation.id, arrivalStation.id)

        val isSouth = dir == TravelDirection.SOUTH

        // A transfer exit is meaningful only when another segment follows, so the last segment
        // ignores it; the arrival station's value wins over the departure station's.
        val transferExitCandidate = if (!isLastSegment) arrivalStation.transferExit ?: firstStation.transferExit else null

        // --- DBG: покажем исходные поля до parseExit чтобы быть уверенным в данных ---
        val usedExit = transferExitCandidate?.takeIf { it.isNotBlank() }
            ?: arrivalStation.exit
            ?: firstStation.exit

        Log.d("WAGONS_DEBUG_MORE", "BEFORE_PARSE station=${firstStation.id} station.exit='${firstStation.exit}' arrival=${arrivalStation.id} arrival.exit='${arrivalStation.exit}' transferExit='${transferExitCandidate}' usedExit='${usedExit}'")

        // usedExit takes a non-blank transfer exit first, then the arrival exit, then the
        // departure exit; only the transfer value is checked for blankness.
        val rawExitPositions = parseExitPositionsRobust(usedExit, dir)

        Log.d("WAGONS_DEBUG", "AFTER_PARSE numericPositions1based=$rawExitPositions for station=${firstStation.id} raw='${usedExit}'")

        val exitRaw = usedExit
        // The log above labels these positions as 1-based, matching the wagon loop below, which
        // counts from 1.
        val numericPositions = rawExitPositions   // список 1-based (может быть пуст)
        // spec-разбор (0-based) только если числовых позиций нет
        val spec0 = if (numericPositions.isEmpty()) parseSpecPreferredIndices0based(exitRaw, isSouth) else emptyList()

        // Hint indices are 0-based, so out-of-range ones are dropped before shifting; with five
        // wagons, [0, 2, 7] becomes [1, 3].
        val stationHintsPreferred = stationHints[arrivalStation.id]?.preferredWagons
            ?.filter { it in 0 until WAGONS }
            ?.map { it + 1 }
            .orEmpty()

        // The first non-empty source wins and duplicates are removed, so numeric [3, 3, 4] yields
        // [3, 4] and the later sources are never used.
        val preferredResolved = when {
            // приоритет: численные позиции из exit (1-based)
            numericPositions.isNotEmpty() -> numericPositions.distinct()

            // второе: явный список stationHints
            stationHintsPreferred.isNotEmpty() -> stationHintsPreferred.distinct()

            // третье: spec-based (P1 / *n* / Пн)
            spec0.isNotEmpty() -> spec0.map { it + 1 }.distinct()

            else -> {
                // последний fallback — считаем функцией computePreferredWagons, берём только первый вагон
                val fallback0based = computePreferredWagons(
                    fromStationId = firstStation.id,
                    toStationId = arrivalStation.id,
                    preferredExit = null,
                    linesMap = linesMap,
                    stationHints = stationHints
                ).filter { it in 0 until WAGONS }.distinct()
                // Only the first in-range index of the computed fallback is kept, shifted to
                // 1-based; for example, [2, 1, 3] yields [3], and an empty result leaves nothing
                // highlighted.
                fallback0based.firstOrNull()?.let { listOf(it + 1) } ?: emptyList() // привести к 1-based
            }
        }

        // Логируем для дебага
        Log.d("WAGONS_DEBUG", "station=${firstStation.id} exitRaw=$exitRaw numeric=$numericPositions hints=$stationHintsPreferred spec0=$spec0 preferred1=$preferredResolved")

        // DBG: исходные поля станций сегмента
        Log.d("WAGONS_DEBUG_MORE", "DBG station=${firstStation.id} station.exit='${firstStation.exit}' arrival=${arrivalStation.id} arrival.exit='${arrivalStation.exit}' routeStationsCount=${routeStations.size}")

        // A set gives constant-time membership checks for each wagon in the loop below.
        val prefSet = preferredResolved.toSet()

        // --- 5 вагонов: локомотив первый ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weighted inner row spreads the wagon icons across the available width with 1dp
            // gaps.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // Positions run from 1 to WAGONS, so a preferred position outside that range
                // highlights nothing.
                for (i in 1..WAGONS) {
                    val tint = if (prefSet.contains(i)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                    // Position 1 is drawn with the locomotive drawable, so the head of the train
                    // is always the first icon from the left.
                    if (i == 1) {
                        Icon(
                            painter = painterResource(mainWagonRes),
                            contentDescription = "Локомотив $i",
                            tint = tint,
                            modifier = Modifier.size(width = 38.dp, height = 28.dp)
                        )
                    } else {
                        Icon(
                            painter = painterResource(wagonRes),
                            contentDescription = "Вагон $i",
                            tint = tint,
                            modifier = Modifier.size(width = 38.dp, height = 28.dp)
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // --- текст с указанием вагонов ---
        // Приоритеты: preferredResolved -> text; затем wagonText из stationHints; затем общий совет
        var wagonText = if (preferredResolved.isNotEmpty()) wagonsToTextFromPositions(preferredResolved) else ""

        // The hint text prefers the arrival station, then the departure station, mirroring the
        // headway lookup.
        val hintsWagonText = stationHints[arrivalStation.id]?.wagonText ?: stationHints[firstStation.id]?.wagonText

        // Text derived from positions always wins; hint text and then a generic tip are used only
        // when no position was resolved.
        if (wagonText.isBlank()) {
            wagonText = if (!hintsWagonText.isNullOrBlank()) hintsWagonText else "Садитесь в начало или в конец состава"
        }

        // maxLines = 2 truncates long advice so the card height stays bounded.
        Text(text = wagonText,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall)

        Spacer(modifier = Modifier.height(4.dp))

        // --- интервал поезда ---
        val intervalText = interval?.let { sec ->
            stringResource(R.string.interval_minutes, sec / 60)
        } ?: "Интервал неизвестен"
        // Integer division floors the minutes, so 150 seconds shows as 2 and anything under 60
        // seconds shows as 0.
        Text(text = intervalText, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style =
            MaterialTheme.typography.bodySmall)
    }
}

/**
 * Holds route-wide data once and renders one segment per lazy item through invoke; only the size
 * of segments is read, to tell which index is last.
 */
class RouteDetailsSegmentContent(
    private val items: List<List<Station>>,
    private val linesMap: Map<String, Line>,
    private val segmentExpanded: SnapshotStateMap<Int, Boolean>,
    private val segments: List<Any?>,
    private val isDark: Boolean,
    private val stationHints: Map<String, StationHints>,
    private val routeStations: List<Station>,
    private val onShowAddInfo: (Station) -> Unit,
    private val newBadgeColor: Color,
    private val durationsMap: Map<String, SegmentDurations>,
    private val onOpenExits: (List<Station>) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be valid for items, and the segment must be non-empty, or these calls throw.
        val segment = items[index]
        val lineId = segment.first().lineId
        val line = linesMap[lineId]
        // The colour string for the current theme goes through parseColor, which throws on
        // unparseable text; dark grey is used only when the line is missing from linesMap.
        val lineColor = line?.let { Color(AndroidColor.parseColor(if (isDark) it.darkColor else it.color)) }
            ?: Color(AndroidColor.DKGRAY)
        // A single-station segment gets an empty transfer-info slot, and SegmentBlock also
        // receives this flag.
        val isSingleStation = segment.size == 1
        val visibleStations = segment.filter { it.isVisible }
        // The first and last visible stations are shown as endpoints, so five visible stations
        // give three intermediate names, and two or fewer give none.
        val intermediateNames =
            if (visibleStations.size > 2) visibleStations.subList(
                1,
                visibleStations.size - 1
            ).map { it.name } else emptyList<String>()
        // A missing map entry means collapsed, so new indices start closed.
        val isExpanded = segmentExpanded[index] ?: false
        // The first segment starts at the departure and every later one starts at a transfer; the
        // last segment ends at the destination.
        val fromMarkerType = if (index == 0) MarkerType.DEPARTURE else MarkerType.TRANSFER
        val toMarkerType =
            if (index == segments.size - 1) MarkerType.DESTINATION else MarkerType.TRANSFER
        // The final lambda flips this index in the SnapshotStateMap, and the write triggers
        // recomposition with the new isExpanded.
        SegmentBlock(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            lineColor,
            if (isSingleStation) {
                {}
            } else {
                {
                    // Hint text is keyed by the sourceStationId of the route station matching
                    // segment[0]; if no route station matches, the text falls back to an empty
                    // string.
                    TransferInfoContent(
                        station = segment[0],
                        linesMap = linesMap,
                        newBadgeColor = newBadgeColor,
                        hintText = stationHints[routeStations.find { it.stationId == segment[0].stationId }?.sourceStationId]?.text
                            ?: "",
                        onShowAddInfo = {
                            routeStations.find { it.stationId == segment[0].stationId }
                                ?.let { onShowAddInfo(it) }
                        },
                        compact = true,
                        lineColor = lineColor
                    )
                }
            },
            if (visibleStations.size > 2) {
                {
                    // The duration line appears only when there are intermediate stations, the
                    // same more-than-two rule used for intermediateNames.
                    Text(
                        text = buildDurationText(
                            segment,
                            visibleStations,
                            durationsMap,
                            isExpanded
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Normal,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else null,
            {
                MetroCard {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = 12.dp, top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The line's station icon appears only when the line is known; the spacer
                        // still keeps the text offset.
                        line?.let {
                            NativeSvgImage(
                                assetUri = if (isDark) it.darkStationSvgPath else it.stationSvgPath,
                                contentDescription = it.name,
                                modifier = Modifier.size(44.dp).padding(top = 1.dp),
                                blackColor = Color.Black,
                                whiteColor = Color.White,
                                newBadgeColor = newBadgeColor
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(
                            modifier = Modifier.padding(start = 10.dp, bottom = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(
                                14.dp,
                                Alignment.CenterVertically
                            )
                        ) {
                            // The bullet rows repeat the marker rule from fromMarkerType and
                            // toMarkerType for the segment's endpoints.
                            StationBulletRow(
                                name = segment.first().name,
                                markerType = if (index == 0) MarkerType.DEPARTURE else MarkerType.TRANSFER
                            )
                            StationBulletRow(
                                name = segment.last().name,
                                markerType = if (index == segments.size - 1) MarkerType.DESTINATION else MarkerType.TRANSFER
                            )
                        }
                    }
                }
            },
            isSingleStation,
            fromMarkerType,
            toMarkerType,
            intermediateNames,
            isExpanded,
            { segmentExpanded[index] = !isExpanded }
        )
        // The exits button is shown only under the last segment
        if (index >= segments.size - 1) {
            // The start padding of 12 + 44 + 8 = 64dp matches the card's padding, icon width and
            // spacer, aligning the button with the station names.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 12.dp + 44.dp + 8.dp, top = 6.dp, end = 12.dp)
            ) {
                // The whole last segment is passed, so the exits screen receives its arrival
                // station along with the rest.
                FilledTonalButton(
                    onClick = { onOpenExits(segment) }
                ) { Text(stringResource(R.string.exits_and_transport)) }
            }
        }
        // The trailing spacer separates consecutive lazy items whether or not the button was
        // shown.
        Spacer(modifier = Modifier.height(6.dp))
    }
}
