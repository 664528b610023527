/*
 * Sealed type whose two singleton cases select login or registration.
 */
package com.lanlaren.metroapp

sealed class AuthMode {
    object Login : AuthMode()
    object Register : AuthMode()
}
