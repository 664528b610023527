/*
 * locationUpdates wraps LocationManager in a Flow of fixes, registering listeners only when
 * hasLocationPermission allows; without permission it emits nothing but stays open until
 * cancelled. updateNearestStation takes one fix, picks the nearest open station that has
 * coordinates and writes its id, and, when the toggles allow, its name into the "from" field.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Finds the open station nearest to the user and, when asked, puts it into the "from" field. */
class LocationHelper {
    fun updateNearestStation(
        isLocationAutoDetectEnabled: MutableState<Boolean>,
        stations: MutableState<List<Station>>,
        nearestStationId: MutableState<String?>,
        fromInput: MutableState<String>,
        isAutoFillFromStationEnabled: MutableState<Boolean>,
        activeField: MutableState<ActiveField>,
        userLocation: Location,
    ) {
        // With auto-detect off, nearestStationId keeps whatever value it had.
        if (!isLocationAutoDetectEnabled.value) return
        // One array is reused for every distanceBetween call; its first element receives the
        // distance in metres.
        val result = FloatArray(1)
        // The filter ensures the !! below never meets null; if no station passes it, the method
        // returns and nearestStationId is left unchanged.
        val nearest = stations.value
            .filter { !it.isClosed && it.latitude != null && it.longitude != null }
            .minByOrNull {
                Location.distanceBetween(userLocation.latitude, userLocation.longitude, it.latitude!!, it.longitude!!, result)
                result[0]
            } ?: return
        nearestStationId.value = nearest.id
        // Only an empty "from" that the user is not typing into is filled.
        if (isAutoFillFromStationEnabled.value && fromInput.value.isBlank() && activeField.value != ActiveField.FROM) {
            fromInput.value = nearest.name
        }
    }
}

/**
 * Either fine or coarse permission is enough.
 */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** The device's location: the last known one first, then each update, while collected. */
@SuppressLint("MissingPermission")
fun locationUpdates(context: Context): Flow<Location> = callbackFlow {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only providers that are currently enabled are asked.
    val providers = manager.getProviders(true)
    val listener = LocationListener { trySend(it) }
    if (hasLocationPermission(context)) {
        // Sends the newest of the providers' last known fixes, by time, so a value comes before
        // any fresh update.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { trySend(it) }
        // Each provider reports at most every 10,000 ms and only after a 25 m move, on the main
        // thread.
        providers.forEach { manager.requestLocationUpdates(it, 10_000L, 25f, listener, Looper.getMainLooper()) }
    }
    // Keeps the flow open while collected and removes the listener when collection stops.
    awaitClose { manager.removeUpdates(listener) }
}
