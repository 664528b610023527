/*
 * Returns the triple from resolveCurrentUserIdentity unchanged; any of its three values may be
 * null.
 */
package com.lanlaren.metroapp

internal suspend fun submitUserIdentity(): Triple<String?, String?, String?> =
    resolveCurrentUserIdentity()
