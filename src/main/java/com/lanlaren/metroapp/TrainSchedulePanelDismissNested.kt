/*
 * Waits 170 milliseconds in the calling coroutine before running onDismiss; cancellation prevents
 * the call.
 */
package com.lanlaren.metroapp

import kotlinx.coroutines.delay

internal suspend fun trainSchedulePanelDismissNested(
    onDismiss: () -> Unit
) {
    delay(170L)
    onDismiss()
}
