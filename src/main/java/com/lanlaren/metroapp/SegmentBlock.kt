package com.lanlaren.metroapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One segment of a route: on the left the line's rail in [color] with the markers of where the ride
 * starts and ends (one marker for a one-station segment); beside it the [header], the [card], the
 * [duration] line that folds and unfolds the stops between the ends ([onToggle]), and those stops
 * while [expanded].
 */
@Composable
fun SegmentBlock(
    modifier: Modifier,
    color: Color,
    header: @Composable () -> Unit,
    duration: (@Composable () -> Unit)?,
    card: @Composable () -> Unit,
    isSingle: Boolean,
    fromMarker: MarkerType,
    toMarker: MarkerType,
    intermediateNames: List<String>,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    Row(modifier = modifier.height(IntrinsicSize.Min)) {
        Column(
            modifier = Modifier.width(16.dp).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Marker(fromMarker, color)
            if (!isSingle) {
                Box(modifier = Modifier.width(4.dp).weight(1f).background(color))
                Marker(toMarker, color)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            header()
            card()
            if (duration != null) {
                Row(
                    modifier = Modifier.clickable(onClick = onToggle),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    duration()
                    Icon(
                        painter = painterResource(if (expanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more),
                        contentDescription = stringResource(if (expanded) R.string.collapse else R.string.expand),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            if (expanded) {
                for (name in intermediateNames) StationBulletRow(name = name, markerType = MarkerType.NORMAL)
            }
        }
    }
}

/** A station's name after the bullet of its role in the route: departure, transfer, destination or a stop. */
@Composable
fun StationBulletRow(name: String, markerType: MarkerType) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Marker(markerType, MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = name,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (markerType == MarkerType.NORMAL) FontWeight.Normal else FontWeight.SemiBold
        )
    }
}

/** The card that holds a segment's line icon and its end stations. */
@Composable
fun MetroCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) { content() }
}

// Departure and destination: a filled dot; a transfer: a ring; a stop on the way: a small dot.
@Composable
private fun Marker(type: MarkerType, color: Color) {
    when (type) {
        MarkerType.DEPARTURE, MarkerType.DESTINATION ->
            Box(modifier = Modifier.size(12.dp).background(color, CircleShape))
        MarkerType.TRANSFER ->
            Box(modifier = Modifier.size(12.dp).border(3.dp, color, CircleShape))
        MarkerType.NORMAL ->
            Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
    }
}
