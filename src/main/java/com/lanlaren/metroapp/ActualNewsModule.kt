/*
 * Shows transit service alerts as one collapsible card per line in Compose. ActualTabScreen
 * collects the lines and the per-line alert map from the view model, keeps which cards are open in
 * a saveable map keyed by line id, and passes each line to LineAlertsCard. That card draws a
 * header with a count badge and a rotating arrow, and an animated body of AlertItem rows. Each
 * alert's type string is mapped to an AlertKind, which selects the colors and icon from
 * alertCardColors. The two top-level helpers read localized Firestore fields and order alerts.
 */
package com.lanlaren.metroapp

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.DocumentSnapshot

/**
 * When useEnglish is true, reads the "<baseKey>_en" field and falls back to baseKey if that field
 * is missing or blank. For example, with baseKey "title" and title_en = "", the value of "title"
 * is returned. When useEnglish is false, only baseKey is read. The result is null if the chosen
 * fields are absent.
 */
fun DocumentSnapshot.getLocalizedString(baseKey: String, useEnglish: Boolean): String? {
    return if (useEnglish) {
        getString("${baseKey}_en")?.takeIf { it.isNotBlank() }
            ?: getString(baseKey)
    } else {
        getString(baseKey)
    }
}

/**
 * The match ignores case, so "Warning" gives WARNING. Any other string, including an empty one,
 * falls to LOW_PRIORITY.
 */
private fun FirestoreAlert.kind(): AlertKind =
    when (type.lowercase()) {
        "info" -> AlertKind.INFO
        "warning" -> AlertKind.WARNING
        else -> AlertKind.LOW_PRIORITY
    }

/**
 * Each kind takes one theme role (primary, error or secondary) for its container, content, icon
 * and outline colors. The outline is that role's color at 30% alpha. This must be composable
 * because it reads MaterialTheme.
 */
@Composable
private fun alertCardColors(kind: AlertKind): AlertCardColors {
    val cs = MaterialTheme.colorScheme
    return when (kind) {
        AlertKind.INFO -> AlertCardColors(
            container = cs.primaryContainer,
            onContainer = cs.onPrimaryContainer,
            iconBg = cs.primary,
            iconTint = cs.onPrimary,
            outline = cs.primary.copy(alpha = 0.30f),
            iconRes = R.drawable.ic_info
        )
        AlertKind.WARNING -> AlertCardColors(
            container = cs.errorContainer,
            onContainer = cs.onErrorContainer,
            iconBg = cs.error,
            iconTint = cs.onError,
            outline = cs.error.copy(alpha = 0.30f),
            iconRes = R.drawable.ic_warning
        )
        AlertKind.LOW_PRIORITY -> AlertCardColors(
            container = cs.secondaryContainer,
            onContainer = cs.onSecondaryContainer,
            iconBg = cs.secondary,
            iconTint = cs.onSecondary,
            outline = cs.secondary.copy(alpha = 0.30f),
            iconRes = R.drawable.ic_addinfo
        )
    }
}

/**
 * Alerts of type "info" (any case) come first, because sorting a Boolean in descending order puts
 * true before false. Within each group, the newest publishedAtInstant comes first. For example,
 * [warning 10:00, info 09:00, info 11:00] becomes [info 11:00, info 09:00, warning 10:00]. Only
 * "info" versus everything else is separated here, so warnings and other types share the second
 * group.
 */
fun sortAlertsForDisplay(alerts: List<FirestoreAlert>): List<FirestoreAlert> {
    return alerts.sortedWith(
        compareByDescending<FirestoreAlert> { alert ->
            alert.type.equals("info", ignoreCase = true)
        }.thenByDescending { alert ->
            alert.publishedAtInstant
        }
    )
}

@Composable
fun ActualTabScreen(
    model: LinesViewModel,
    modifier: Modifier = Modifier
) {
    // Starts as an empty list, so no cards render until linesFlow first emits.
    val lines by model.linesFlow.collectAsState(initial = emptyList())
    // This value can be null. While it is, every card receives null alerts and shows no badge.
    val alertsByLine by model.alertsByLine.collectAsState()
    val dark = isDarkThemeApp()

    // Only ids whose value is true are saved, and each restored id maps back to true. For example,
    // {"1": true, "2": false} saves ["1"] and restores {"1": true}. Dropping false entries is
    // harmless because a missing key reads as collapsed below.
    val expanded = rememberSaveable(saver = listSaver<SnapshotStateMap<String, Boolean>, String>(
        save = { stateMap -> stateMap.filterValues { it }.keys.toList() },
        restore = { keys ->
            mutableStateMapOf<String, Boolean>().apply {
                keys.forEach { put(it, true) }
            }
        }
    )) { mutableStateMapOf<String, Boolean>() }

    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // An empty header item with its own stable key, placed before the line cards.
        item(key = "header") {
        }
        // Items are keyed by line.id, and LazyColumn rejects duplicate keys, so line ids must be
        // unique.
        items(lines, key = { it.id }) { line ->
            val lineColor = remember(line.id, dark) {
                Color(AndroidColor.parseColor(if (dark) line.darkColor else line.color))
            }
            // This is null both when the map is not loaded and when it has no entry for this line.
            val alerts: List<FirestoreAlert>? = alertsByLine?.get(line.id)
            // A missing entry counts as collapsed.
            val isExpanded = expanded[line.id] == true

            LineAlertsCard(
                line = line,
                lineColor = lineColor,
                alerts = alerts,
                expanded = isExpanded,
                onToggle = { expanded[line.id] = !(expanded[line.id] ?: false) }
            )
        }
    }
}

/**
 * The whole header row is the click target. The body's content depends on whether alerts is null,
 * empty, or holds items.
 */
@Composable
private fun LineAlertsCard(
    line: Line,
    lineColor: Color,
    alerts: List<FirestoreAlert>?,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val cs = MaterialTheme.colorScheme

    // Animates the arrow between 0° and 180° over 220 ms, so it flips to point up while the card
    // is open.
    val rotate by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(220),
        label = "arrowRotation"
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainerLow,
        border = BorderStroke(1.dp, cs.outlineVariant)
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(lineColor),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = line.id,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Spacer(Modifier.width(12.dp))
                // A null line name is formatted as an empty string.
                Text(
                    text = stringResource(R.string.line_format, line.name ?: ""),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
                // Индикатор числа новостей (если загружено)
                alerts?.let {
                    Spacer(Modifier.width(8.dp))
                    // The badge appears whenever alerts is non-null, so an empty list shows "0".
                    AlertsCounter(it)
                }
                Spacer(Modifier.width(8.dp))
                Icon(
                    painter = painterResource(R.drawable.ic_expand_more),
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    modifier = Modifier
                        .size(24.dp)
                        .rotate(rotate),
                    tint = cs.onSurfaceVariant
                )
            }

            // Opening expands and fades in over 260 ms. Closing fades out in 160 ms while the
            // height shrinks over 220 ms, so the content disappears before the card finishes
            // shrinking.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(animationSpec = tween(260)) + fadeIn(animationSpec = tween(260)),
                exit = shrinkVertically(animationSpec = tween(220)) + fadeOut(animationSpec = tween(160))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Null alerts leave the open body empty, an empty list shows the placeholder,
                    // and otherwise alerts are drawn in the order received, with no sorting here.
                    if (alerts == null) {
                    } else if (alerts.isEmpty()) {
                        NoAlertsPlaceholder()
                    } else {
                        alerts.forEach { alert -> AlertItem(alert) }
                    }
                }
            }
        }
    }
}

/**
 * Colors are chosen in order: an empty list uses neutral colors, any WARNING uses error colors,
 * and everything else uses secondary colors. For example, [info, warning] gives errorContainer
 * with the text "2".
 */
@Composable
private fun AlertsCounter(list: List<FirestoreAlert>) {
    val cs = MaterialTheme.colorScheme
    val hasWarning = list.any { it.kind() == AlertKind.WARNING }

    val (bg, fg) = when {
        list.isEmpty() -> cs.surfaceContainerHighest to cs.onSurfaceVariant
        hasWarning      -> cs.errorContainer      to cs.onErrorContainer
        else            -> cs.secondaryContainer  to cs.onSecondaryContainer
    }

    // A 24 dp height with a 12 dp corner radius gives a circle for a single digit, and the badge
    // widens into a pill for longer counts.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 24.dp)
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = list.size.toString(),
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Draws an empty bordered surface. The border modifier uses the same shape as the Surface so the
 * outline follows its rounded corners.
 */
@Composable
fun NoAlertsPlaceholder() {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, cs.outlineVariant, shape),
        shape = shape,
        color = cs.surface
    ) {
    }
}

@Composable
fun AlertItem(alert: FirestoreAlert) {

    // The alert's kind selects the whole palette and the icon for this row.
    val colors = alertCardColors(alert.kind())

    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.container,
        contentColor = colors.onContainer,
        border = BorderStroke(1.dp, colors.outline)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(colors.iconBg),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(id = colors.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.iconTint
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = alert.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // The description and its spacer are added only when the text is not blank, so
                // title-only alerts stay compact.
                if (alert.description.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = alert.description,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The date uses the content color at 70% alpha, which makes it dimmer than the
                // title and description.
                Text(
                    text = alert.formattedDate,
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onContainer.copy(alpha = 0.7f)
                )
            }
        }
    }
}
