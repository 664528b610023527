package com.lanlaren.metroapp

import android.content.Context

/**
 * The map's display settings in "app_settings": SettingsScreen writes them, the map reads them
 * with the same defaults.
 */
object MapDisplaySettings {
    const val KEY_SHOW_DISTRICTS = "show_districts"
    const val KEY_SHOW_RESTRICTION_BADGES = "show_restriction_badges"
    const val KEY_LOCATION_AUTO_DETECT = "location_auto_detect"
    const val KEY_AUTO_FILL_FROM_STATION = "auto_fill_from_station"

    /** Districts and restriction badges show until switched off; location use waits to be switched on. */
    fun default(key: String): Boolean = key == KEY_SHOW_DISTRICTS || key == KEY_SHOW_RESTRICTION_BADGES

    fun get(context: Context, key: String): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean(key, default(key))

    fun set(context: Context, key: String, enabled: Boolean) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean(key, enabled).apply()
    }
}
