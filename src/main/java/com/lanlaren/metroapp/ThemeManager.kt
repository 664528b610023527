/*
 * Holds the app's theme choice in a process-wide StateFlow and saves it as a string in shared
 * preferences. Until init runs, themeMode reports SYSTEM. setTheme queues the preference write
 * with apply() and then updates the flow.
 */
package com.lanlaren.metroapp

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeManager {

    private const val PREFS_NAME = "app_settings"
    private const val KEY_APP_THEME = "app_theme"

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to "adaptive", the same string that setTheme stores for SYSTEM.
        val saved = prefs.getString(KEY_APP_THEME, "adaptive") ?: "adaptive"
        _themeMode.value = saved.toThemeMode()
    }

    fun setTheme(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(
                KEY_APP_THEME,
                when (mode) {
                    ThemeMode.LIGHT -> "light"
                    ThemeMode.DARK -> "dark"
                    ThemeMode.SYSTEM -> "adaptive"
                }
            )
            .apply()

        _themeMode.value = mode
    }
}
