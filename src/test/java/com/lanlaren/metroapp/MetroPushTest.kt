/*
 * Feeds MetroFCMService a hand-built RemoteMessage and reads back what Robolectric's
 * NotificationManager shadow recorded. The tests cover the fallback title, the channel, and the
 * cases that post nothing.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A metro push becomes a notification on the metro_updates channel only when metro notifications are on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MetroPushTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(title: String?, body: String?) {
        // Title and body keys are added only when given, so a null title tests the fallback to the
        // default title string.
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            title?.let { putString("gcm.n.title", it) }
            body?.let { putString("gcm.n.body", it) }
        }
        // Robolectric creates a fresh service instance for each push.
        Robolectric.setupService(MetroFCMService::class.java).onMessageReceived(RemoteMessage(data))
    }

    private fun metroNotifications(on: Boolean) =
        app.getSharedPreferences("app_settings", 0).edit().putBoolean("notif_metro", on).commit()

    @Test fun pushIsShownWhenMetroNotificationsAreOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Channels are created first so the notification has metro_updates to post on.
        AppNotificationManager.createNotificationChannels(app)
        metroNotifications(true)
        push(null, "Горьковская закрыта на вход")
        val n = posted.single()
        assertEquals("metro_updates", n.channelId)
        assertEquals(app.getString(R.string.notif_metro_default_title), n.extras.getString("android.title"))
        assertEquals("Горьковская закрыта на вход", n.extras.getString("android.text"))
    }

    @Test fun pushIsDroppedWhenOffBlankOrWithoutPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Sent before notif_metro is set, so it is dropped because metro notifications are off.
        push("Метро", "выключено")
        metroNotifications(true)
        // A body of only a space counts as blank.
        push("Метро", " ")
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("Метро", "без разрешения")
        // None of the three pushes produced a notification.
        assertEquals(0, posted.size)
    }
}
