/*
 * Tests the top ad bar and AdViewModel on a plain Application rather than TestApp. Each test signs
 * up a new user whose users/{uid} document holds the ad flags, and builds view models through
 * ads(), which idles the main looper so their start-up work settles. Where Compose is involved,
 * the main clock is stopped so delays and animations move only with advanceTimeBy. Ad state is
 * checked in three places: the view model's flows, the ads_prefs cache and the user document.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.yandex.mobile.ads.banner.BannerAdView
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration as JDuration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdBarTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("ads_prefs", Context.MODE_PRIVATE)
    private lateinit var uid: String
    private val userDoc get() = FirebaseFirestore.getInstance().collection("users").document(uid)

    /**
     * The resets run before sign-up, so the new account is the current user by the time any view
     * model is built.
     */
    @Before fun signIn() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ads@metroapp.example", "secret1").result.user!!.uid
    }

    @After fun reset() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ads() = AdViewModel(FirebaseAuth.getInstance(), FirebaseFirestore.getInstance(), app).also { idle() }

    /**
     * Walks the view tree depth first and collects every BannerAdView, to count the banners
     * actually attached to the window.
     */
    private fun View.banners(): List<BannerAdView> = when (this) {
        is BannerAdView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).banners() }
        else -> emptyList()
    }

    @Test fun topBarShowsMaintenanceElseWarningElseBannerAndItsCloseRingGatesHiding() {
        val ads = ads()
        val alerts = AlertViewModel(app, MetroApiRepository("http://127.0.0.1:9")).also { idle() }
        alerts.evaluateBanner(listOf(MetroMessage("w1", "", "Станция закрыта на вход", Instant.now().toString(), "warning", "1-09")))
        var maintenance by mutableStateOf<String?>("Технические работы")
        // With autoAdvance off, time moves only with advanceTimeBy, so the state after each step
        // can be checked before the next one.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GlobalAdBar(ads, alerts, maintenanceText = maintenance) }
        compose.mainClock.advanceTimeBy(1_000)
        // Maintenance text outranks the warning: with both present, only the maintenance line
        // shows.
        compose.onNodeWithText("Технические работы").assertExists()
        compose.onNodeWithText("Станция закрыта на вход").assertDoesNotExist()

        maintenance = null
        idle()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Станция закрыта на вход").assertExists()
        // Closing the warning leaves the banner as the bar's content, and exactly one BannerAdView
        // in the window confirms it.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        idle()
        compose.mainClock.advanceTimeBy(100)
        assertEquals(1, activity.window.decorView.banners().size)

        // Before the ring is full, closing asks for support instead of hiding.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.mainClock.advanceTimeBy(500)
        // to_disable_ad is the support prompt; closing it keeps the ad, as adVisible still shows
        // after 20 seconds of clock.
        compose.onNodeWithText(app.getString(R.string.to_disable_ad)).assertExists()
        compose.onNodeWithText(app.getString(R.string.close)).performClick()
        compose.mainClock.advanceTimeBy(20_000)
        assertTrue(ads.adVisible.value)

        val before = System.currentTimeMillis()
        // After those 20 seconds the same close button hides the ad instead of prompting.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        idle()
        assertFalse(ads.adVisible.value)
        compose.onNodeWithText(app.getString(R.string.to_disable_ad)).assertDoesNotExist()
        // The hide lasts two minutes: ad_hidden_until minus the click time must be within a second
        // of 120000 ms, e.g. a click 200 ms after before gives 120200, inside 119000..121000.
        assertTrue(prefs.getLong("ad_hidden_until", 0) - before in 119_000..121_000)
        // The same end time is also stored in users/{uid} as a Timestamp, which the other-device
        // case below relies on.
        assertNotNull(userDoc.get().result.get("ad_last_hidden_until") as? Timestamp)
        assertEquals(0, activity.window.decorView.banners().size)
    }

    @Test fun adsFollowTheUserFlagAndTheTwoMinuteHiding() {
        userDoc.set(mapOf("ads_enabled" to false)).result
        val off = ads()
        assertFalse(off.adsEnabledForUser.value)
        assertFalse(off.adVisible.value)
        // The server's false must be cached in ads_prefs; reading with a default of true would
        // expose a missing write.
        assertFalse(prefs.getBoolean("cached_ads_enabled", true))

        userDoc.set(mapOf("ads_enabled" to true)).result
        val on = ads()
        assertTrue(on.adVisible.value)
        on.hideAdForTwoMinutes()
        idle()
        assertFalse(on.adVisible.value)
        // A new start within the two minutes stays hidden: the time is kept locally and in users/{uid}.
        val restarted = ads()
        assertFalse(restarted.adVisible.value)
        // Idling two minutes of looper time lets the hide expire; the view model then shows ads
        // again and ad_last_hidden_until is gone from the document.
        shadowOf(Looper.getMainLooper()).idleFor(JDuration.ofMinutes(2))
        assertTrue(restarted.adVisible.value)
        assertNull(userDoc.get().result.get("ad_last_hidden_until"))

        // Hidden on another device: the later of the two times wins.
        prefs.edit().clear().apply()
        // Timestamp takes seconds, so this is one minute ahead; with the local cache cleared, only
        // the server time can keep the ad hidden.
        userDoc.update("ad_last_hidden_until", Timestamp(System.currentTimeMillis() / 1000 + 60, 0)).result
        assertFalse(ads().adVisible.value)

        // Signed out: ads, whatever the cache says.
        FirebaseAuth.getInstance().signOut()
        // A stale false in the cache must be overwritten with true once nobody is signed in.
        prefs.edit().putBoolean("cached_ads_enabled", false).apply()
        ads()
        assertTrue(prefs.getBoolean("cached_ads_enabled", false))
    }

    @Test fun aBannerThatFailsTwiceReportsItsFinalFailure() {
        var failures = 0
        compose.mainClock.autoAdvance = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The banner gets an empty unit id; the test expects no report after the first second
            // and exactly one final-failure report by the sixth.
            YandexBannerAd(adUnitId = "", onFinalFailure = { failures++ })
        }
        compose.mainClock.advanceTimeBy(1_000)
        idle()
        assertEquals(0, failures)
        compose.mainClock.advanceTimeBy(5_000)
        idle()
        assertEquals(1, failures)
    }

    @Test fun supportDialogStartsTheDonationWhichAnswersUnpaidSoAdsStay() {
        val ads = ads()
        val alerts = AlertViewModel(app, MetroApiRepository("http://127.0.0.1:9"))
        compose.mainClock.autoAdvance = false
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { GlobalAdBar(ads, alerts) }
        compose.mainClock.advanceTimeBy(1_000)
        // With no ring time passed, close opens the support prompt, whose YooMoney button starts
        // the donation activity for a result.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(app.getString(R.string.support_umoney)).performClick()
        compose.mainClock.advanceTimeBy(500)
        val started = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(YooMoneyDonationActivity::class.java.name, started.component?.className)
        assertEquals(uid, started.getStringExtra("USER_ID"))
        assertEquals("ads@metroapp.example", started.getStringExtra("USER_EMAIL"))

        val donation = Robolectric.buildActivity(YooMoneyDonationActivity::class.java, started).setup().get()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("500 ₽").performClick()
        compose.onNodeWithText(app.getString(R.string.support_umoney)).performClick()
        compose.mainClock.advanceTimeBy(500)
        idle()
        // Here the payment answers not paid, so the activity finishes with RESULT_CANCELED.
        assertTrue(donation.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(donation).resultCode)

        // The host gets the cancel back; ads stay on both in the view model and in the user
        // document.
        shadowOf(host).receiveResult(started, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(ads.adsEnabledForUser.value)
        assertEquals(true, userDoc.get().result.getBoolean("ads_enabled"))

        // A paid donation is trusted only once the server turns users/{uid}.ads_enabled off.
        var done = false
        // pollUntilAdsDisabled keeps rereading the user document: seven seconds with the flag
        // still true do not end it, but within four seconds of the flag turning false onDone runs
        // and the view model drops ads.
        ads.pollUntilAdsDisabled(onDone = { done = true })
        shadowOf(Looper.getMainLooper()).idleFor(JDuration.ofSeconds(7))
        assertFalse(done)
        userDoc.update("ads_enabled", false).result
        shadowOf(Looper.getMainLooper()).idleFor(JDuration.ofSeconds(4))
        assertTrue(done)
        assertFalse(ads.adsEnabledForUser.value)
    }
}
