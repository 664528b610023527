/*
 * Keeps one done flag per user id in the shared "app_settings" preferences file, appending the uid
 * to a fixed key prefix.
 */
package com.lanlaren.metroapp

import android.content.Context

/** Stores the backfill flag locally per user. */
class SharedPrefsBackfillFlagStore(
    context: Context,
) : BackfillFlagStore {

    private val prefs = context.applicationContext.getSharedPreferences(
        "app_settings", Context.MODE_PRIVATE
    )

    private fun key(uid: String) = "podorozhnik_backfill_v1_done_$uid"

    /**
     * A uid that was never set reads as false.
     */
    override fun isDone(uid: String): Boolean = prefs.getBoolean(key(uid), false)

    override fun setDone(uid: String, done: Boolean) {
        prefs.edit().putBoolean(key(uid), done).apply()
    }
}
