/*
 * Screen states for alerts: loading, nothing to show, or a list of alerts.
 */
package com.lanlaren.metroapp

sealed interface AlertsUiState {
    object Loading : AlertsUiState
    data class Empty(val isEmpty: Boolean = true) : AlertsUiState
    data class Content(val alerts: List<FirestoreAlert>) : AlertsUiState
}
