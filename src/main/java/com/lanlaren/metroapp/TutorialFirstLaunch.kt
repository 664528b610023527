package com.lanlaren.metroapp

import android.content.Context

/** Set in "app_settings" once the tutorial has started, so it never starts by itself again. */
const val KEY_TUTORIAL_SHOWN = "tutorial_shown"

/** Starts the tutorial on the app's first launch only. */
fun startTutorialOnFirstLaunch(context: Context, state: TutorialState) {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    if (prefs.getBoolean(KEY_TUTORIAL_SHOWN, false)) return
    prefs.edit().putBoolean(KEY_TUTORIAL_SHOWN, true).apply()
    state.start()
}
