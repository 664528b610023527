/*
 * Decides when to ask the user for a RuStore review and runs the review flow. onAppLaunched counts
 * launches and records the first-launch time in private SharedPreferences, and shouldRequestReview
 * compares those values and the last-shown time against fixed thresholds. The caller then calls
 * requestReview and, on success, passes the returned ReviewInfo and an Activity to launchReview.
 * launchReview records the show time whether the dialog succeeds or fails, so the 30-day cooldown
 * restarts in both cases.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import ru.rustore.sdk.review.RuStoreReviewManagerFactory
import ru.rustore.sdk.review.model.ReviewInfo

object ReviewManager {

    private const val TAG = "ReviewManager"
    private const val PREFS_NAME = "rustore_review_prefs"
    private const val KEY_LAUNCH_COUNT = "launch_count"
    private const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
    private const val KEY_LAST_SHOWN_TIME = "last_shown_time"

    private const val MIN_LAUNCH_COUNT = 5
    private val MIN_TIME_SINCE_FIRST_LAUNCH = TimeUnit.DAYS.toMillis(3)
    private val MIN_TIME_SINCE_LAST_SHOWN = TimeUnit.DAYS.toMillis(30)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Вызывать при каждом запуске приложения. */
    fun onAppLaunched(context: Context) {
        val prefs = prefs(context)
        // A missing count reads as 0, so the first launch stores 1.
        val newCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1
        val editor = prefs.edit().putInt(KEY_LAUNCH_COUNT, newCount)

        // The first-launch time is written only when absent, so later launches keep the original
        // value.
        if (!prefs.contains(KEY_FIRST_LAUNCH_TIME)) {
            editor.putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis())
        }
        // The count and the first-launch time go into one editor, so apply saves them together in
        // the background.
        editor.apply()
    }

    /** Проверяет, пора ли показывать запрос на отзыв. */
    fun shouldRequestReview(context: Context): Boolean {
        val prefs = prefs(context)
        val launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0)
        val firstLaunchTime = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
        val lastShownTime = prefs.getLong(KEY_LAST_SHOWN_TIME, 0L)
        val now = System.currentTimeMillis()

        // Example: with a count of 4 this returns false whatever the time; the fifth launch can
        // pass once three days have gone by.
        if (launchCount < MIN_LAUNCH_COUNT) return false
        // 0 means onAppLaunched has never stored a first-launch time.
        if (firstLaunchTime == 0L) return false
        if (now - firstLaunchTime < MIN_TIME_SINCE_FIRST_LAUNCH) return false
        // A last-shown time of 0 means the prompt was never shown, so the cooldown is skipped; a
        // prompt shown 29 days ago still blocks, one shown 30 days ago does not.
        if (lastShownTime != 0L && (now - lastShownTime) < MIN_TIME_SINCE_LAST_SHOWN) return false

        return true
    }

    private fun markReviewShown(context: Context) {
        prefs(context).edit()
            .putLong(KEY_LAST_SHOWN_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * Запрашивает ReviewInfo у стора. UI здесь не показывается.
     * [onReviewInfoReady] вызывается только при успехе для последующего [launchReview].
     */
    fun requestReview(
        context: Context,
        onReviewInfoReady: (ReviewInfo) -> Unit,
    ) {
        // A new manager is created on each call; only the ReviewInfo the caller passes on links
        // this request to launchReview.
        val reviewManager = RuStoreReviewManagerFactory.create(context)
        reviewManager.requestReviewFlow()
            .addOnSuccessListener { reviewInfo ->
                Log.d(TAG, "requestReviewFlow: success")
                onReviewInfoReady(reviewInfo)
            }
            .addOnFailureListener { throwable ->
                // Не дергаем диалог — только лог
                Log.w(TAG, "requestReviewFlow: failed", throwable)
            }
    }

    /** Показывает системное диалоговое окно с рейтингом. */
    fun launchReview(
        activity: Activity,
        reviewInfo: ReviewInfo,
        onFinished: () -> Unit,
    ) {
        val reviewManager = RuStoreReviewManagerFactory.create(activity)
        reviewManager.launchReviewFlow(reviewInfo)
            .addOnSuccessListener {
                Log.d(TAG, "launchReviewFlow: success")
                // Recording the show time starts the 30-day cooldown checked in
                // shouldRequestReview.
                markReviewShown(activity)
                onFinished()
            }
            .addOnFailureListener { throwable ->
                Log.w(TAG, "launchReviewFlow: failed", throwable)
                // A failed flow is also recorded as shown, so it is not retried until the cooldown
                // ends.
                markReviewShown(activity)
                onFinished()
            }
    }
}
