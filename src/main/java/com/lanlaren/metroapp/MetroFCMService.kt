/*
 * Turns incoming Firebase push messages into metro notifications when the notif_metro setting is
 * on, and stores each refreshed token in the same app_settings preferences. onMessageReceived
 * drops data-only or bodyless messages and fills in a default title. It then hands off to
 * showMetroNotification, which checks notification permission before posting on the metro updates
 * channel.
 */
package com.lanlaren.metroapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MetroFCMService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MetroFCMService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        // The setting defaults to false, so nothing is shown until it has been saved as true.
        if (!prefs.getBoolean("notif_metro", false)) return
        val notification = remoteMessage.notification ?: return
        val title = notification.title?.takeIf { it.isNotBlank() }
            ?: getString(R.string.notif_metro_default_title)
        // A blank or missing body discards the message, while a blank title only falls back to the
        // default.
        val body = notification.body?.takeIf { it.isNotBlank() } ?: return
        showMetroNotification(title, body)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed")
        getSharedPreferences("app_settings", MODE_PRIVATE)
            .edit()
            .putString("debug_fcm_token", token)
            .apply()
    }

    private fun showMetroNotification(title: String, body: String) {
        if (!AppNotificationManager.hasNotificationPermission(this)) return

        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that reopens the launch activity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, AppNotificationManager.CHANNEL_METRO_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Using the millisecond time, truncated to Int, as the id lets separate messages stack
        // instead of replacing one another.
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notification)
    }
}
