package com.lanlaren.metroapp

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Opens the exits sheet of [stationId] at once, and loads the station's exits (with their streets
 * and transport) into [exitsMap] unless they are there already; [sheetLoading] is on meanwhile.
 */
fun openExitsSheetFor(
    repo: MetroRepository,
    exitsMap: MutableState<Map<String, List<ExitInfo>>>,
    sheetStationId: MutableState<String>,
    sheetLoading: MutableState<Boolean>,
    stationId: String
) {
    sheetStationId.value = stationId
    if (exitsMap.value.containsKey(stationId)) {
        sheetLoading.value = false
        return
    }
    sheetLoading.value = true
    repo.loadExitsForStation(stationId) { exits ->
        exitsMap.value = exitsMap.value + (stationId to exits)
        // A reply for a station the sheet no longer shows leaves the flag to that station's load.
        if (sheetStationId.value == stationId) sheetLoading.value = false
    }
}

/**
 * The sheet of a station's exits, shown while [sheetStationId] names a station (see
 * [openExitsSheetFor]): each exit with its streets and the buses, trolleybuses and trams that stop
 * there, or a line saying the station has no exit information. Closing it clears [sheetStationId].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExitsSheet(
    sheetStationId: MutableState<String>,
    sheetLoading: MutableState<Boolean>,
    exitsMap: MutableState<Map<String, List<ExitInfo>>>,
    stations: List<Station>
) {
    val stationId = sheetStationId.value
    if (stationId.isEmpty()) return
    val exits = exitsMap.value[stationId].orEmpty()
    ModalBottomSheet(onDismissRequest = { sheetStationId.value = "" }) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.exits_and_transport), style = MaterialTheme.typography.titleMedium)
            stations.firstOrNull { it.id == stationId }?.let {
                Text(it.name, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when {
                sheetLoading.value -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                exits.isEmpty() -> Text(stringResource(R.string.exits_unvlb), style = MaterialTheme.typography.bodyMedium)
                else -> exits.forEach { ExitRow(it) }
            }
        }
    }
}

@Composable
private fun ExitRow(exit: ExitInfo) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(28.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(exit.id, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = exit.streets ?: stringResource(R.string.street_unvlb),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            TransportRow(R.drawable.ic_bus, R.string.exits_buses, exit.buses)
            TransportRow(R.drawable.ic_trolleybus, R.string.exits_trolleybuses, exit.trolleybuses)
            TransportRow(R.drawable.ic_tram, R.string.exits_trams, exit.trams)
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

// One kind of transport at an exit: its icon, its name and its route numbers; nothing when none stops there.
@Composable
private fun TransportRow(icon: Int, label: Int, routes: String?) {
    if (routes.isNullOrBlank()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("${stringResource(label)}: $routes", style = MaterialTheme.typography.bodyMedium)
    }
}
