/*
 * Immutable snapshot of the auth form: its mode, three field values, each with a nullable error
 * message, and a loading flag.
 */
package com.lanlaren.metroapp

data class AuthUiState(
    val mode: AuthMode = AuthMode.Register,
    val email: String = "",
    val emailError: String? = null,
    val password: String = "",
    val passwordError: String? = null,
    val confirmPassword: String = "",
    val confirmPasswordError: String? = null,
    val isLoading: Boolean = false,
)
