package com.lanlaren.metroapp

/**
 * The nickname form after registering. A null error means none; [error] is a failed save.
 */
data class WelcomeUiState(
    val name: String = "",
    val nameError: String? = null,
    val isSaving: Boolean = false,
    val error: String? = null,
)
