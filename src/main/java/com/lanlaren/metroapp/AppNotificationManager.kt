/*
 * Schedules, cancels and shows local reminders before a transport card's monthly end date, and
 * manages the push-topic subscription and notification channels. scheduleCardNotifications reads
 * the signed-in user's cards from Firestore and hands each card marked for notifying to
 * scheduleNotificationsForCard. That method sets one exact alarm per configured day offset, each
 * aimed at CardNotificationReceiver, which then calls showCardNotification. All state lives in the
 * "app_settings" shared preferences: the enable flag, the reminder time, the day offsets and the
 * cached subscription flag. The time and day setters change only preferences, so alarms that are
 * already set stay as they are until scheduling runs again.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AppNotificationManager {

    private const val TAG = "AppNotif"
    const val CHANNEL_METRO_UPDATES = "metro_updates"
    const val CHANNEL_CARD_ALERTS = "card_alerts"
    const val CHANNEL_FEEDBACK = "feedback_status"

    /**
     * Default reminder time of day, used when no time has been saved yet.
     */
    private const val DEFAULT_NOTIFICATION_HOUR = 18 // 18:00
    private const val DEFAULT_NOTIFICATION_MINUTE = 0

    /**
     * Preference keys for the reminder time (epoch millis, of which only hour and minute are read)
     * and the comma-separated day offsets.
     */
    const val PREF_CARD_NOTIFICATION_TIME = "card_notif_time"
    const val PREF_CARD_NOTIFICATION_DAYS = "card_notif_days"

    private const val FCM_TOPIC = "metro_alerts"

    /**
     * The local "fcm_subscribed_metro" flag is written only in the success listener, so a failed
     * subscribe leaves the previous value in place.
     */
    fun subscribeToMetroTopic(context: Context) {
        FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPIC)
            .addOnSuccessListener {
                Log.d(TAG, "Subscribed to FCM topic: $FCM_TOPIC")
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("fcm_subscribed_metro", true).apply()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to subscribe to FCM topic: $FCM_TOPIC", e)
            }
    }

    fun unsubscribeFromMetroTopic(context: Context) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPIC)
            .addOnSuccessListener {
                Log.d(TAG, "Unsubscribed from FCM topic: $FCM_TOPIC")
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("fcm_subscribed_metro", false).apply()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to unsubscribe from FCM topic: $FCM_TOPIC", e)
            }
    }

    /**
     * Reports the cached flag rather than asking Firebase, and returns false if no subscribe call
     * has ever succeeded.
     */
    fun isSubscribedToMetroTopic(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return prefs.getBoolean("fcm_subscribed_metro", false)
    }

    /**
     * Registers three channels: two at high importance and the feedback channel at default
     * importance. Re-creating an existing channel id does not change the importance the system
     * already stored for it.
     */
    fun createNotificationChannels(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Канал для изменений в работе метро
        val metroUpdatesChannel = NotificationChannel(
            CHANNEL_METRO_UPDATES,
            "Изменения в работе метро",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления об изменениях в работе метрополитена"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(metroUpdatesChannel)

        // Канал для уведомлений по картам
        val cardAlertsChannel = NotificationChannel(
            CHANNEL_CARD_ALERTS,
            "Оповещения по картам",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Напоминания о сроках действия транспортных карт"
        }
        notificationManager.createNotificationChannel(cardAlertsChannel)

        val feedbackChannel = NotificationChannel(
            CHANNEL_FEEDBACK,
            "Обратная связь",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Статус отправки обращений в поддержку"
        }
        notificationManager.createNotificationChannel(feedbackChannel)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions always report
     * true here.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Firestore returns its result asynchronously, so the alarms are set after this method has
     * returned.
     */
    fun scheduleCardNotifications(context: Context) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val cardNotificationsEnabled = prefs.getBoolean("notif_cards", false)

    // Turning the setting off removes alarms for every card of the current user. This also goes
    // through Firestore, so it does nothing when no one is signed in.
    if (!cardNotificationsEnabled) {
        cancelAllCardNotifications(context)
        return
    }

        // With no signed-in user, there are no cards to read and nothing is scheduled.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid
        val db = FirebaseFirestore.getInstance()

        db.collection("users")
            .document(uid)
            .collection("cards")
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    val notifyField = document.getBoolean("notify")
                    // A missing "notify" field counts as false.
                    val notify = notifyField ?: false
                    if (notify) {
                        val cardId = document.id
                        val cardName = document.getString("name") ?: "Транспортная карта"
                        // A card without a string end date is skipped, and the loop moves on to
                        // the next card.
                        val endDateStr = document.getString("monthlyEndDate") ?: continue

                        Log.d(TAG, "card=$cardId notify=$notify name=$cardName monthlyEnd=$endDateStr")
                        scheduleNotificationsForCard(context, cardId, cardName, endDateStr)
                    }
                }
            }
    }

    /**
     * Used only to format timestamps in log lines.
     */
    private val logDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Each card gets one alarm for each entry in the saved day list. With days "1,3,7" and a time
     * of 18:00, the card gets alarms at 18:00 one, three and seven days before its end date.
     */
    private fun scheduleNotificationsForCard(
        context: Context,
        cardId: String,
        cardName: String,
        endDateStr: String
    ) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val notificationDays = prefs.getString(PREF_CARD_NOTIFICATION_DAYS, "1") ?: "1"
        val notificationTime = prefs.getLong(PREF_CARD_NOTIFICATION_TIME, getDefaultTimeInMillis())

        // Entries that are not integers are dropped, so "1,x,7" gives [1, 7].
        val days = notificationDays.split(",").mapNotNull { it.toIntOrNull() }

        // If no known date format matches, the card gets no alarms.
        val parsedEndDate = parsePossibleDate(endDateStr) ?: return
        val formattedDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(parsedEndDate)

        Log.d(TAG, "card=$cardId parsedEnd=${SimpleDateFormat("yyyy-MM-dd").format(parsedEndDate)}")

        val calendar = Calendar.getInstance()
        // Only the hour and minute of the stored millis are used, read in the current default time
        // zone.
        val timeCalendar = Calendar.getInstance().apply { timeInMillis = notificationTime }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        for (day in days) {
            // The shared calendar is reset to the end date on every pass, so the day offsets do
            // not add up across iterations.
            calendar.time = parsedEndDate
            calendar.add(Calendar.DAY_OF_YEAR, -day)
            calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            val alarmTimeMs = calendar.timeInMillis
            Log.d(TAG, "card=$cardId days=$day -> alarmTime=${logDateFmt.format(Date(alarmTimeMs))} (now=${logDateFmt.format(Date(System.currentTimeMillis()))})")

            // Alarm times that have already passed are skipped, so a card ending tomorrow gets its
            // 1-day alarm but not its 3-day one.
            if (calendar.timeInMillis > System.currentTimeMillis()) {
                val intent = Intent(context, CardNotificationReceiver::class.java).apply {
                    putExtra("card_id", cardId)
                    putExtra("card_name", cardName)
                    putExtra("end_date", formattedDate)
                    putExtra("days_before", day)
                }
                // The request code tells the alarms of one card apart by day, for example the
                // card's hash plus 3000 for the 3-day alarm. Cancellation rebuilds the same code.
                val requestCode = cardId.hashCode() + day * 1000

                // FLAG_UPDATE_CURRENT replaces the extras on a matching PendingIntent, so
                // rescheduling the same card and day replaces that alarm instead of adding
                // another. The mutability flag must be given from API 31.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                Log.d(TAG, "card=$cardId scheduling alarm for ${Date(alarmTimeMs)} (req=$requestCode)")

                try {
                    // From API 31, exact alarms need the user's permission; without it, nothing is
                    // scheduled for this day.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                calendar.timeInMillis,
                                pendingIntent
                            )
                        }
                    } else {
                        Log.d(TAG, "card=$cardId NOT scheduling (in past): ${Date(alarmTimeMs)}")
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Rebuilds the PendingIntents by request code for the fixed offsets 1, 3 and 7 only. Extras
     * are ignored when PendingIntents are matched, so an Intent without extras still finds the
     * scheduled one.
     */
    fun cancelCardNotifications(context: Context, cardId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val days = listOf(1, 3, 7)

        for (day in days) {
            val intent = Intent(context, CardNotificationReceiver::class.java)
            val requestCode = cardId.hashCode() + day * 1000
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancelling the alarm and the PendingIntent itself removes both the scheduled
            // delivery and the cached intent.
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * Loads every card of the signed-in user, with or without notify set, and cancels the alarms
     * of each one asynchronously.
     */
    fun cancelAllCardNotifications(context: Context) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid
        val db = FirebaseFirestore.getInstance()

        db.collection("users")
            .document(uid)
            .collection("cards")
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    val cardId = document.id
                    cancelCardNotifications(context, cardId)
                }
            }
    }

    /**
     * Without notification permission on API 33 and above, it returns silently and shows nothing.
     */
    fun showCardNotification(context: Context, cardName: String, endDate: String, daysBefore: Int) {
        Log.d(TAG, "showCardNotification: cardName=$cardName daysBefore=$daysBefore")

        if (!hasNotificationPermission(context)) {
            return
        }

        // One day before gives the word for "tomorrow". Other counts give the number followed by a
        // pluralised day word.
        val daysText = if (daysBefore == 1) "завтра" else "через $daysBefore ${getDaysWord(daysBefore)}"

        val builder = NotificationCompat.Builder(context, CHANNEL_CARD_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Скоро закончится срок действия карты!")
            .setContentText("\"$cardName\" заканчивает действие $daysText ($endDate)")
            .setStyle(
                NotificationCompat.BigTextStyle()
                .bigText("\"$cardName\" заканчивает действие $daysText ($endDate)")
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        val notification = builder.build()
        // The id comes from the card name, so a newer reminder for a card with the same name
        // replaces the one already shown.
        val notificationId = cardName.hashCode()

        Log.d(TAG, "showCardNotification: building and notifying id=${cardName.hashCode()}")

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManagerCompat.notify(notificationId, notification)
    }

    /**
     * Picks the Russian plural form for a day count: 1 and 21 take the first form; 2, 3, 4 and 22
     * take the second; 11 to 14, 5 to 20 and 25 take the third.
     */
    private fun getDaysWord(days: Int): String {
        return when {
            days % 10 == 1 && days % 100 != 11 -> "день"
            days % 10 in 2..4 && days % 100 !in 12..14 -> "дня"
            else -> "дней"
        }
    }

    /**
     * Returns today's date at 18:00. Readers take only its hour and minute.
     */
    private fun getDefaultTimeInMillis(): Long {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, DEFAULT_NOTIFICATION_HOUR)
            set(Calendar.MINUTE, DEFAULT_NOTIFICATION_MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    /**
     * Returns the saved (hour, minute), storing the default of 18:00 first if no time has been
     * saved yet.
     */
    fun getNotificationTime(context: Context): Pair<Int, Int> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        
        val hasTime = prefs.contains(PREF_CARD_NOTIFICATION_TIME)
        
        if (!hasTime) {
            setNotificationTime(context, DEFAULT_NOTIFICATION_HOUR, DEFAULT_NOTIFICATION_MINUTE)
        }
        
        // apply() updates the in-memory preferences at once, so this read sees a default written
        // just above.
        val timeInMillis = prefs.getLong(PREF_CARD_NOTIFICATION_TIME, 0)
        val calendar = Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
        return Pair(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    }

    /**
     * Saves the time as today's epoch millis at that hour and minute. Alarms already set are not
     * rescheduled here.
     */
    fun setNotificationTime(context: Context, hour: Int, minute: Int) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val timeInMillis = calendar.timeInMillis
        prefs.edit().putLong(PREF_CARD_NOTIFICATION_TIME, timeInMillis).apply()
    }

    /**
     * Falls back to {1} when nothing is saved. Entries that are not integers are dropped.
     */
    fun getNotificationDays(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val daysString = prefs.getString(PREF_CARD_NOTIFICATION_DAYS, "1") ?: "1"
        return daysString.split(",").mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun setNotificationDays(context: Context, days: Set<Int>) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Sorted before joining, so {7, 1, 3} is stored as "1,3,7".
        val daysString = days.sorted().joinToString(",")
        prefs.edit().putString(PREF_CARD_NOTIFICATION_DAYS, daysString).apply()
    }
}

/**
 * Tries the formats in order and returns the first successful parse, or null when none of them
 * match.
 */
internal fun parsePossibleDate(dateStr: String): Date? {
    val formats = listOf("dd.MM.yyyy", "yyyy-MM-dd", "yyyy.MM.dd")
    for (fmt in formats) {
        try {
            val sdf = SimpleDateFormat(fmt, Locale.getDefault())
            // Strict parsing rejects values out of range, such as month 13, instead of rolling
            // them over into a later date.
            sdf.isLenient = false
            val d = sdf.parse(dateStr)
            if (d != null) return d
        } catch (_: Exception) {
        }
    }
    return null
}
