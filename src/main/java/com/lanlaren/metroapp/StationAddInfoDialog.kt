package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A station's information, opened from its add-info chip or its segment in a route: whether it is
 * closed, its added note, its open hours, and (given [onShowSchedule]) the way to its train schedule.
 */
@Composable
fun StationAddInfoDialog(station: Station, onDismiss: () -> Unit, onShowSchedule: (() -> Unit)? = null) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(painterResource(R.drawable.ic_addinfo), contentDescription = null) },
        title = { Text(station.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (station.isClosed) {
                    Text(stringResource(R.string.st_closed), color = MaterialTheme.colorScheme.error)
                }
                if (station.addInfo.isNotBlank()) Text(station.addInfo)
                Column {
                    Text(stringResource(R.string.open_hours), style = MaterialTheme.typography.labelLarge)
                    Text(station.openHours.ifBlank { stringResource(R.string.open_unknown) })
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        dismissButton = onShowSchedule?.let { show ->
            {
                TextButton(onClick = { onDismiss(); show() }) { Text(stringResource(R.string.trains_schedule)) }
            }
        }
    )
}
