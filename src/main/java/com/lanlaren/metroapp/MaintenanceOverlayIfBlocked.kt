/*
 * Draws a full cover over a blocked section and lifts it by itself when the block's end time
 * passes. MaintenanceSectionGate stacks the overlay after a route's content in one Box, so the
 * cover sits on top. The overlay returns early and draws nothing when there is no config, when the
 * section is not blocked, or when expiresAt has passed. A timer held in composition flips the
 * expired flag at expiresAt.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Day.month and 24-hour time with no year; it formats the "until" line in the device's time zone.
 */
private val UNTIL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/**
 * Covers a section while the server blocks it ([MaintenanceConfig.isBlocked]) with the blocked
 * message, until expiresAt when one is given. Place it last in the section's Box so it draws over
 * the content and takes its touches.
 */
@Composable
fun MaintenanceOverlayIfBlocked(section: AppSection, config: MaintenanceConfig?) {
    if (config == null || !config.isBlocked(section)) return
    val expiresAt = config.expiresAt
    // Keyed on expiresAt, so a new end time in the config recomputes the flag. An instant equal to
    // expiresAt already counts as expired.
    var expired by remember(expiresAt) { mutableStateOf(expiresAt != null && !Instant.now().isBefore(expiresAt)) }
    // The cover lifts by itself at expiresAt, without waiting for the next poll.
    LaunchedEffect(expiresAt) {
        if (expiresAt != null && !expired) {
            // The wait is clamped at zero, so an end time that slipped into the past ends the wait
            // at once. Example: expiresAt 90 s from now waits 90000 ms.
            delay(Duration.between(Instant.now(), expiresAt).toMillis().coerceAtLeast(0L))
            expired = true
        }
    }
    // Once the flag flips, recomposition returns here and the cover leaves the tree.
    if (expired) return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .pointerInput(Unit) {
                // Consumes every pointer change in an endless loop, so taps and drags never reach
                // the content underneath. The loop ends only when the cover leaves composition.
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_maintenance),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // A blank server message falls back to the default blocked text.
            Text(
                text = config.blockedMessage.ifBlank { stringResource(R.string.maintenance_blocked_default) },
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            // Without expiresAt the block has no stated end, so no "until" line is shown and the
            // cover stays until the config changes.
            if (expiresAt != null) {
                Text(
                    text = stringResource(
                        R.string.maintenance_until,
                        UNTIL_FORMAT.format(expiresAt.atZone(ZoneId.systemDefault()))
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/** A route's content with the maintenance cover of its [section] over it. */
@Composable
fun MaintenanceSectionGate(
    section: AppSection,
    config: MaintenanceConfig?,
    content: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        content()
        // Placed after the content in the same Box, so it draws over it and takes its touches.
        MaintenanceOverlayIfBlocked(section, config)
    }
}
