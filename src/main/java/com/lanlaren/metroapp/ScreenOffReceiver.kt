/*
 * Writes only to the three state holders it is given. Other broadcast actions, a null intent or an
 * invisible app leave them untouched.
 */
package com.lanlaren.metroapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

// Relocks the cards when the screen turns off while the app is visible.
class ScreenOffReceiver(
    private val appVisible: MutableState<Boolean>,
    private val shouldLockCardsOnNextForeground: MutableState<Boolean>,
    private val cardsUnlockedInSession: MutableState<Boolean>
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action == Intent.ACTION_SCREEN_OFF && appVisible.value) {
            // Both writes matter: one drops the current unlock, and the other stays set for
            // whoever handles the next foreground.
            shouldLockCardsOnNextForeground.value = true
            cardsUnlockedInSession.value = false
        }
    }
}
