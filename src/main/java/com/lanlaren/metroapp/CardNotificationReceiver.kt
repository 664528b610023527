/*
 * Receives a card broadcast, reads the card name, end date and day count from the intent with
 * fallbacks, logs the time, and passes them to AppNotificationManager to show the notification.
 */
package com.lanlaren.metroapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardNotificationReceiver : BroadcastReceiver() {

    private val TAG = "AppNotif"
    /**
     * Used only for the log timestamp.
     */
    private val logDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra("card_name") ?: "Транспортная карта"
        val endDate = intent.getStringExtra("end_date") ?: ""
        // Falls back to 1 when the extra is absent.
        val daysBefore = intent.getIntExtra("days_before", 1)

        Log.d(TAG, "Receiver.onReceive name=$name daysBefore=$daysBefore at ${logDateFmt.format(Date())}")

        AppNotificationManager.showCardNotification(context, name, endDate, daysBefore)
    }
}
