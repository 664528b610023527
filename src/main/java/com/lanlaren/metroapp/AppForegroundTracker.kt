package com.lanlaren.metroapp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Whether one of the app's activities is started (the process lifecycle, which androidx.startup's
 * ProcessLifecycleInitializer attaches when the app starts).
 */
object AppForegroundTracker {
    fun isInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
