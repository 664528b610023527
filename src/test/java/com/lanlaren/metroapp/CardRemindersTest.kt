/*
 * Checks how card pass reminders are scheduled and posted, under Robolectric. Each test starts
 * from reset Firebase singletons, a freshly created user, card reminders switched on in the
 * app_settings preferences with lead days 1, 3 and 7, and a reminder time of 18:30. Cards are
 * written under users/<uid>/cards, scheduleCardNotifications is run with the main looper drained,
 * and the shadow AlarmManager's queue is compared with trigger times computed the same way. One
 * test also fires an alarm and inspects the resulting notification and channels.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardRemindersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use wraps the AlarmManager in its shadow afresh and sees its current
     * queue.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)!!)
    private lateinit var uid: String

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        // The new user's uid is the document that card() writes cards under.
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("r@metroapp.example", "secret1").result.user!!.uid
        // Makes AlarmManager.canScheduleExactAlarms report true for the test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("notif_cards", true).putString(AppNotificationManager.PREF_CARD_NOTIFICATION_DAYS, "1,3,7").apply()
        // The 18:30 set here must match the hour and minute that atLeadTime puts on expected
        // triggers.
        AppNotificationManager.setNotificationTime(context, 18, 30)
    }

    @After
    fun tearDown() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun card(id: String, fields: Map<String, Any?>) {
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("cards").document(id).set(fields).result
    }

    private fun daysFromNow(days: Int, pattern: String): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(c.time)
    }

    /**
     * Expected trigger is today plus endInDays minus daysBefore days, at 18:30:00.000; for a pass
     * ending in 10 days with a 7-day lead that is 18:30 three days from now.
     */
    private fun atLeadTime(endInDays: Int, daysBefore: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, endInDays - daysBefore)
        set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun schedule() {
        AppNotificationManager.scheduleCardNotifications(context)
        // Runs the work queued on the main looper, so anything delivered there is done before the
        // assertions read the alarms.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun remindersAreSetBeforeThePassEndsAndPostedWhenTheyFire() {
        AppNotificationManager.createNotificationChannels(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        card("c1", mapOf("name" to "Проездной", "notify" to true, "monthlyEndDate" to daysFromNow(10, "dd.MM.yyyy")))
        card("c2", mapOf("name" to "Без напоминаний", "notify" to false, "monthlyEndDate" to daysFromNow(10, "dd.MM.yyyy")))

        schedule()

        val scheduled = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        // Sorted ascending, the 7-, 3- and 1-day leads come out in that order; the list equality
        // also proves that c2, with notify false, added no alarm.
        assertEquals(listOf(7, 3, 1).map { atLeadTime(10, it) }, scheduled.map { it.triggerAtTime })
        assertTrue(scheduled.all { it.type == AlarmManager.RTC_WAKEUP })

        // The 3-days alarm fires: the receiver from the manifest posts the reminder on the cards channel.
        scheduled[1].operation!!.send()
        // The broadcast sent by the PendingIntent reaches the receiver only once the main looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle()
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // single() also asserts that exactly one notification was posted.
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals(AppNotificationManager.CHANNEL_CARD_ALERTS, posted.channelId)
        val text = posted.extras.getString("android.text")!!
        assertTrue(text, text.startsWith("\"Проездной\" заканчивает действие через 3 дня (${daysFromNow(10, "dd.MM.yyyy")})"))
        // All three channels come from the createNotificationChannels call at the start of this
        // test.
        assertEquals(
            setOf("metro_updates", "card_alerts", "feedback_status"),
            nm.notificationChannels.map { it.id }.toSet()
        )
    }

    @Test
    fun leadTimesAlreadyPastOrUnreadableDatesGetNoAlarm() {
        // Ends in 2 days, ISO form: only the 1-day reminder is still ahead.
        card("soon", mapOf("notify" to true, "monthlyEndDate" to daysFromNow(2, "yyyy-MM-dd")))
        // An impossible day is not rolled into the next month.
        card("bad", mapOf("notify" to true, "monthlyEndDate" to "31.02.2099"))
        schedule()
        // For the card ending in 2 days the 7- and 3-day leads fall 5 and 1 days in the past,
        // leaving only tomorrow at 18:30; the card with the impossible date adds nothing.
        assertEquals(listOf(atLeadTime(2, 1)), alarms.scheduledAlarms.map { it.triggerAtTime })

        // With card reminders off in the settings, the alarms of every card are cancelled.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("notif_cards", false).apply()
        schedule()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
