/*
 * Robolectric test of ReviewManager's rule for asking for a review, driven through the
 * rustore_review_prefs timestamps. daysAgo moves a stored moment back so days pass without
 * waiting, and the launch count comes from onAppLaunched. requestReview followed by launchReview
 * asks the RuStore review manager to show the dialog.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rustore.sdk.review.RuStoreReviewManagerFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReviewManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("rustore_review_prefs", Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory values at once, so the next check sees them.
     */
    private fun daysAgo(key: String, days: Long) =
        prefs.edit().putLong(key, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).apply()

    @Test fun reviewNeedsFiveLaunchesOverThreeDaysAndThenWaitsThirtyDays() {
        repeat(4) { ReviewManager.onAppLaunched(app) }
        daysAgo("first_launch_time", 4)
        // Four launches: one short of five, though four days have passed.
        assertFalse(ReviewManager.shouldRequestReview(app))
        ReviewManager.onAppLaunched(app)
        // Fifth launch after four days: due.
        assertTrue(ReviewManager.shouldRequestReview(app))
        daysAgo("first_launch_time", 2)
        // Two days since the first launch: too soon.
        assertFalse(ReviewManager.shouldRequestReview(app))
        // Exactly three days counts.
        daysAgo("first_launch_time", 3)

        // Clears the manager's launch count, so the 1 below counts only this request.
        RuStoreReviewManagerFactory.reset()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ReviewManager.requestReview(app) { info -> ReviewManager.launchReview(activity, info) {} }
        // Runs the callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, RuStoreReviewManagerFactory.launchCount)
        // Just shown, so not asked again.
        assertFalse(ReviewManager.shouldRequestReview(app))
        daysAgo("last_shown_time", 31)
        // 31 days since it was last shown: due again.
        assertTrue(ReviewManager.shouldRequestReview(app))
    }
}
