package com.lanlaren.metroapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** Stations matching what is typed, the typed part in bold; tapping one picks it. */
@Composable
fun SuggestionList(
    suggestions: List<Station>,
    lines: List<Line>,
    query: String,
    isDark: Boolean,
    newBadgeColor: Color,
    onSelect: (Station) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        suggestions.forEach { station ->
            val line = lines.firstOrNull { it.id == station.lineId }
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onSelect(station) }.padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LineBadge(line?.id ?: "", line?.displayColor(isDark) ?: MaterialTheme.colorScheme.primaryContainer, newBadgeColor)
                val start = station.name.indexOf(query.trim(), ignoreCase = true)
                Text(
                    buildAnnotatedString {
                        if (query.isBlank() || start < 0) append(station.name) else {
                            val end = start + query.trim().length
                            append(station.name.substring(0, start))
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(station.name.substring(start, end)) }
                            append(station.name.substring(end))
                        }
                    },
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
