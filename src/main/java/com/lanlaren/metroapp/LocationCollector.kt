package com.lanlaren.metroapp

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom [FlowCollector] implementation that listens for changes in the user's [Location]
 * and updates the nearest station if location auto-detection is enabled.
 *
 * @property isLocationAutoDetectEnabled Holds the current state of auto-detecting location
 * @property userLocation Holds the last known geographical position of the user.
 * @property locationHelper The [LocationHelper].
 * @property stations A list of available stations from the metro map.
 * @property nearestStationId ID of the nearest metro station derived from the current location.
 * @property fromInput Current text for the "From" field.
 * @property isAutoFillFromStationEnabled Holds the current state of permission to autofill
 * the "From" field with the nearest station.
 * @property activeField The [MutableState] holding the currently active input field
 */
internal class LocationCollector(
    private val isLocationAutoDetectEnabled: MutableState<Boolean>,
    private val userLocation: MutableState<Location?>,
    private val locationHelper: LocationHelper,
    private val stations: MutableState<List<Station>>,
    private val nearestStationId: MutableState<String?>,
    private val fromInput: MutableState<String>,
    private val isAutoFillFromStationEnabled: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
) : FlowCollector<Location> {
    override suspend fun emit(value: Location) {
        // When auto-detection is off the location is dropped entirely: userLocation keeps its
        // previous value and the nearest station is not recalculated.
        if (isLocationAutoDetectEnabled.value) {
            // Stored before the lookup, so the last known position is current even if
            // updateNearestStation suspends or throws.
            userLocation.value = value

            // The emitted value is passed directly rather than re-read from userLocation.
            locationHelper.updateNearestStation(
                isLocationAutoDetectEnabled = isLocationAutoDetectEnabled,
                stations = stations,
                nearestStationId = nearestStationId,
                fromInput = fromInput,
                isAutoFillFromStationEnabled = isAutoFillFromStationEnabled,
                activeField = activeField,
                userLocation = value,
            )
        }
    }
}
