/*
 * Renders the metro scheme inside a viewport the user can pan and pinch-zoom. Scheme coordinates
 * are shifted by the smallest station, district and line-number point minus the padding, then
 * scaled by MAP_UNIT_DP into a fixed-size content box. A single graphicsLayer applies the
 * gesture's scale and offset to that whole box. As a result, the Canvas strokes and the station,
 * name and icon composables drawn over it move together. Composables are placed by placeAt at
 * pixel anchors from the same toPx.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt

/** One unit of the scheme's coordinates on screen, before zooming. */
private const val MAP_UNIT_DP = 0.5f

/** Free scheme units around the outermost stations. */
private const val MAP_PADDING = 90f

/**
 * Sizes are in dp and converted with the current density where drawn; the transfer band is wider
 * than a line stroke.
 */
private val STATION_RADIUS = 6.dp
private val LINE_WIDTH = 5.dp
private val TRANSFER_WIDTH = 12.dp

/** Where a station is drawn: its display coordinates when it has them, else its scheme ones. */
private fun Station.mapPoint() = Offset(displayX ?: x, displayY ?: y)

/**
 * The metro scheme from the stations' coordinates, to pan and pinch-zoom: the lines in their
 * colours, transfers, station names by `textPlace`, closed stations in grey, districts and line
 * numbers while [showDistricts], stations' extra icons while [showAddIcons]. While a route is
 * shown, what it does not use is dimmed. Tapping a station or its name reports it.
 */
@Composable
fun MetroSchemeMap(
    stations: List<Station>,
    lines: List<Line>,
    districts: List<District>,
    lineNumbers: List<LineNumber>,
    isDark: Boolean,
    showDistricts: Boolean,
    showAddIcons: Boolean,
    selectedStationId: String?,
    routeStationIds: Set<String>,
    tutorialState: TutorialState,
    onStationClick: (Station) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every drawn anchor counts toward the bounds, so a district label or a line number lying
    // outside the stations still fits in the content box.
    val points = stations.map { it.mapPoint() } + districts.map { Offset(it.x, it.y) } + lineNumbers.map { Offset(it.x, it.y) }
    // With no points there are no bounds to take, and minOf would throw on an empty list, so
    // nothing is drawn.
    if (points.isEmpty()) return
    val minX = points.minOf { it.x } - MAP_PADDING
    val minY = points.minOf { it.y } - MAP_PADDING
    // Example: x from 100 to 900 gives minX 10 and width (900 + 90 − 10) × 0.5 = 490 dp.
    val width = (points.maxOf { it.x } + MAP_PADDING - minX) * MAP_UNIT_DP
    val height = (points.maxOf { it.y } + MAP_PADDING - minY) * MAP_UNIT_DP
    // Pixels per scheme unit, matching the dp size above, so toPx puts every point inside the
    // required-size box measured from minX and minY.
    val unitPx = with(LocalDensity.current) { MAP_UNIT_DP.dp.toPx() }
    fun toPx(p: Offset) = Offset((p.x - minX) * unitPx, (p.y - minY) * unitPx)

    val linesById = lines.associateBy { it.id }
    // A station whose lineId matches no Line falls back to grey.
    val colorOf = { s: Station -> linesById[s.lineId]?.displayColor(isDark) ?: Color.Gray }
    // With no route, every station is at full strength. With a route, anything off it is drawn at
    // 0.3 alpha below.
    val dimmed = { s: Station -> routeStationIds.isNotEmpty() && s.id !in routeStationIds }
    val outline = MaterialTheme.colorScheme.outline
    val surface = MaterialTheme.colorScheme.surface
    val context = LocalContext.current
    // The tutorial's station hint goes to the station with the suggested id, else to the first one
    // with the fallback name; if neither exists, no station is a target.
    val suggested = stations.firstOrNull { it.id == TUTORIAL_SUGGESTED_STATION_ID }
        ?: stations.firstOrNull { it.name == TUTORIAL_FALLBACK_STATION_NAME }

    // clipToBounds keeps the zoomed content from drawing outside the map's area.
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val contentW = with(density) { width.dp.toPx() }
        val contentH = with(density) { height.dp.toPx() }
        val viewW = constraints.maxWidth.toFloat()
        val viewH = constraints.maxHeight.toFloat()
        // The starting scale fits the whole content on its tighter axis. Example: a 1080×1800 px
        // view and 2000×1000 px content give min(0.54, 1.8) = 0.54.
        val fit = min(viewW / contentW, viewH / contentH)
        // Keyed on the content and view sizes, so a resize or new data resets the map to the
        // fitted, centred view.
        var scale by remember(contentW, contentH, viewW, viewH) { mutableFloatStateOf(fit) }
        var offset by remember(contentW, contentH, viewW, viewH) {
            // Centres the fitted content. With the numbers above, the x offset is (1080 − 1080)/2
            // = 0 and the y offset is (1800 − 540)/2 = 630.
            mutableStateOf(Offset((viewW - contentW * fit) / 2f, (viewH - contentH * fit) / 2f))
        }
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(fit) {
                    // Keyed on fit, so the handler restarts when fit changes and the zoom limits
                    // follow it; zoom stays between 0.8× and 8× the fitted scale.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val newScale = (scale * zoom).coerceIn(fit * 0.8f, fit * 8f)
                        // Keeps the content point under the centroid fixed while scaling, then
                        // adds the pan. Example: offset 0, centroid 100 and scale 1→2 give offset
                        // −100, so the content point at 100 still shows at −100 + 100 × 2 = 100.
                        offset = (offset - centroid) * (newScale / scale) + centroid + pan
                        scale = newScale
                    }
                }
        ) {
            // Unbounded wrapContentSize with requiredSize lets the content box keep its full
            // scheme size, anchored at the top-left, even when it is larger than the view.
            Box(
                Modifier
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(width.dp, height.dp)
                    .graphicsLayer {
                        // A top-left origin makes offset the screen position of content point
                        // zero, which is what the gesture arithmetic assumes.
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    }
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Transfers under the lines: a wide outlined band between the group's stations
                    stations.filter { it.transferGroupId != null }.groupBy { it.transferGroupId }.values.forEach { group ->
                        group.zipWithNext().forEach { (a, b) ->
                            val alpha = if (dimmed(a) && dimmed(b)) 0.3f else 1f
                            // A transfer link is dimmed only when both of its ends are off the
                            // route. A group's stations are joined in list order as a chain.
                            drawLine(outline.copy(alpha = alpha), toPx(a.mapPoint()), toPx(b.mapPoint()), TRANSFER_WIDTH.toPx(), StrokeCap.Round)
                            // The surface-coloured stroke at half width over the outline stroke
                            // leaves a hollow band with outlined edges.
                            drawLine(surface, toPx(a.mapPoint()), toPx(b.mapPoint()), TRANSFER_WIDTH.toPx() / 2f, StrokeCap.Round)
                        }
                    }
                    // Each line through its stations in their order on the line
                    stations.groupBy { it.lineId }.forEach { (lineId, onLine) ->
                        val color = linesById[lineId]?.displayColor(isDark) ?: Color.Gray
                        // Stations without orderIndex sort last and id breaks ties; each
                        // neighbouring pair in this order gets one segment.
                        onLine.sortedWith(compareBy({ it.orderIndex ?: Int.MAX_VALUE }, { it.id })).zipWithNext().forEach { (a, b) ->
                            val alpha = if (dimmed(a) || dimmed(b)) 0.3f else 1f
                            // A line segment is dimmed when either end is off the route, unlike
                            // transfers, which need both ends off it.
                            val path = Path().apply {
                                toPx(a.mapPoint()).let { moveTo(it.x, it.y) }
                                toPx(b.mapPoint()).let { lineTo(it.x, it.y) }
                            }
                            drawPath(path, color.copy(alpha = alpha), style = Stroke(LINE_WIDTH.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }
                    }
                }
                // District names and line numbers are centred on their points: no side and zero
                // gap.
                if (showDistricts) {
                    districts.forEach { district ->
                        Text(
                            text = district.text ?: "",
                            modifier = Modifier.placeAt(toPx(Offset(district.x, district.y)), null, 0f),
                            fontSize = 12.sp,
                            fontStyle = FontStyle.Italic,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A 22 dp rounded tile in the line's colour, grey for an unknown line, with
                    // white text.
                    lineNumbers.forEach { number ->
                        Box(
                            modifier = Modifier
                                .placeAt(toPx(Offset(number.x, number.y)), null, 0f)
                                .size(22.dp)
                                .background(linesById[number.lineId]?.displayColor(isDark) ?: Color.Gray, RoundedCornerShape(6.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(number.text, color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
                // Names and icons are offset from the dot's edge, so their gaps start at the
                // radius.
                val radiusPx = with(density) { STATION_RADIUS.toPx() }
                // Hidden stations still count for the bounds, lines and transfers above; only
                // their dot, name and icon are skipped. key(station.id) ties each station's
                // remembered icon lookup to that station.
                stations.filter { it.isVisible }.forEach { station -> key(station.id) {
                    val center = toPx(station.mapPoint())
                    val alpha = if (dimmed(station)) 0.3f else 1f
                    // The dot and the name share one handler, so either tap reports the same
                    // station.
                    val onClick = { onStationClick(station) }
                    // Only the suggested station is wrapped as the tutorial target. A closed
                    // station is filled grey, and the selected one gets a thicker primary-coloured
                    // ring.
                    Box(
                        Modifier
                            .placeAt(center, null, 0f)
                            .alpha(alpha)
                            .size(STATION_RADIUS * 2)
                            .then(if (station.id == suggested?.id) Modifier.tutorialTarget(tutorialState, TutorialTarget.STATION_HINT) else Modifier)
                            .background(if (station.isClosed) Color.Gray else colorOf(station), CircleShape)
                            .border(
                                if (station.id == selectedStationId) 3.dp else 1.5.dp,
                                if (station.id == selectedStationId) MaterialTheme.colorScheme.primary else surface,
                                CircleShape
                            )
                            .clickable(onClick = onClick)
                    )
                    // Closed stations get outline-coloured names to match their grey dot. The name
                    // sits 4 px past the dot's edge on the textPlace side.
                    Text(
                        text = station.name,
                        modifier = Modifier
                            .placeAt(center, station.textPlace, radiusPx + 4f)
                            .alpha(alpha)
                            .clickable(onClick = onClick)
                            .padding(2.dp),
                        fontSize = 11.sp,
                        color = if (station.isClosed) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface
                    )
                    val iconName = station.addIcon
                    if (showAddIcons && iconName != null) {
                        // Looks up the drawable by name at runtime and remembers the result per
                        // name; an unknown name gives 0.
                        val iconId = remember(iconName) { context.resources.getIdentifier(iconName, "drawable", context.packageName) }
                        // With no matching drawable, neither the icon nor the title is shown.
                        if (iconId != 0) {
                            // The icon row sits 18 dp past the dot's edge on the addTitlePlace
                            // side, further out than the name.
                            Row(
                                modifier = Modifier.placeAt(center, station.addTitlePlace, radiusPx + with(density) { 18.dp.toPx() }).alpha(alpha),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(painterResource(iconId), contentDescription = station.addTitle, modifier = Modifier.size(16.dp))
                                station.addTitle?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            }
                        }
                    }
                } }
            }
        }
    }
}

/**
 * Places the content beside [anchor] (pixels in the scheme) on the [place] side, [gap] pixels
 * away, or centred on it when [place] is null.
 */
private fun Modifier.placeAt(anchor: Offset, place: TextPlace?, gap: Float): Modifier = layout { measurable, _ ->
    val placeable = measurable.measure(Constraints())
    // The content Box's children start at its top-left, so placing at (x, y) puts the item at the
    // anchor in scheme pixels. It is measured without bounds, so a label keeps its natural size.
    layout(placeable.width, placeable.height) {
        // RIGHT starts gap pixels right of the anchor, LEFT ends gap pixels left of it, and
        // anything else centres. Example: anchor 200, gap 22 and width 60 give 222, 118 or 170.
        val x = when (place) {
            TextPlace.RIGHT -> anchor.x + gap
            TextPlace.LEFT -> anchor.x - gap - placeable.width
            else -> anchor.x - placeable.width / 2f
        }
        // TOP ends gap pixels above the anchor and BOTTOM starts gap pixels below it; LEFT, RIGHT
        // and null centre vertically.
        val y = when (place) {
            TextPlace.TOP -> anchor.y - gap - placeable.height
            TextPlace.BOTTOM -> anchor.y + gap
            else -> anchor.y - placeable.height / 2f
        }
        // The computed position is rounded to whole pixels for placement.
        placeable.place(x.roundToInt(), y.roundToInt())
    }
}
