package com.lanlaren.metroapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The content of the train schedule panel of a station: for each direction (toward the line's north
 * and south ends) its first and last trains on even and odd days. Closing it (the close button or
 * back) hides the panel through [visibleState] and calls [onDismiss] once it has slid away.
 */
@Composable
fun TrainSchedulePanelInner(
    stationName: String,
    navBarPadding: Float,
    extraBottomOffset: Float,
    stationHints: StationHints,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    visibleState: MutableState<Boolean>,
) {
    BackHandler(enabled = visibleState.value) {
        visibleState.value = false
        scope.launch { trainSchedulePanelDismissNested(onDismiss) }
    }
    val directions = listOf(
        stationHints.northName to listOf(
            stationHints.northFirstEven, stationHints.northFirstOdd, stationHints.northLastEven, stationHints.northLastOdd
        ),
        stationHints.southName to listOf(
            stationHints.southFirstEven, stationHints.southFirstOdd, stationHints.southLastEven, stationHints.southLastOdd
        )
    ).filter { (_, times) -> times.any { !it.isNullOrBlank() } }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_schedule), contentDescription = null)
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.trains_schedule), style = MaterialTheme.typography.titleMedium)
                Text(stationName, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = {
                visibleState.value = false
                scope.launch { trainSchedulePanelDismiss(onDismiss) }
            }) {
                Icon(painterResource(R.drawable.ic_close), contentDescription = stringResource(R.string.close))
            }
        }
        if (directions.isEmpty()) {
            Text(stringResource(R.string.empty_schedule), style = MaterialTheme.typography.bodyMedium)
        }
        for ((name, times) in directions) {
            HorizontalDivider()
            Text(
                text = "${stringResource(R.string.towards_direction)} ${name.orEmpty()}".trim(),
                style = MaterialTheme.typography.titleSmall
            )
            ScheduleRow("", stringResource(R.string.even), stringResource(R.string.odd), header = true)
            ScheduleRow(stringResource(R.string.first_train), times[0], times[1])
            ScheduleRow(stringResource(R.string.last_train), times[2], times[3])
        }
    }
}

// A row of the table: what it is, then the time on even days and on odd days ("—" when unknown).
@Composable
private fun ScheduleRow(label: String, even: String?, odd: String?, header: Boolean = false) {
    val style = if (header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1.4f), style = style)
        for (time in listOf(even, odd)) {
            Text(
                text = if (time.isNullOrBlank()) stringResource(R.string.duration_dash) else time,
                modifier = Modifier.weight(1f),
                style = style,
                fontWeight = if (header) FontWeight.Normal else FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
