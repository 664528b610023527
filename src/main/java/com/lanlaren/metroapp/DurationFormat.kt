package com.lanlaren.metroapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A duration in seconds as people say it: "7 мин", "1 ч", "1 ч 5 мин", rounded to the nearest
 * minute and at least 1 minute; "—" when there is no time (0 or less).
 */
@Composable
fun formatDurationHuman(seconds: Int): String {
    if (seconds <= 0) return stringResource(R.string.duration_dash)
    val minutes = ((seconds + 30) / 60).coerceAtLeast(1)
    val hours = minutes / 60
    val rest = minutes % 60
    return when {
        hours > 0 && rest > 0 -> stringResource(R.string.duration_hours_minutes, hours, rest)
        hours > 0 -> stringResource(R.string.duration_hours_only, hours)
        else -> stringResource(R.string.duration_minutes, minutes)
    }
}
