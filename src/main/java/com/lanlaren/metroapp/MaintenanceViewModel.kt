package com.lanlaren.metroapp

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds no state of its own. It exposes the shared repository flow and does not start polling.
 */
@HiltViewModel
class MaintenanceViewModel @Inject constructor(
    repository: MaintenanceRepository
) : ViewModel() {
    /** Last successful maintenance config, or null if none was fetched yet. */
    val config: StateFlow<MaintenanceConfig?> = repository.config
}
