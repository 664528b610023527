/*
 * Invokes the given success callback directly on the caller's coroutine.
 */
package com.lanlaren.metroapp

private suspend fun notifySignInSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
