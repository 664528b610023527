/*
 * Checks how map data flows from the seeded Firestore into Compose state through loadMetroData. It
 * also checks how MetroRepository saves that data for offline use, keyed to the language setting,
 * and when SchemaSyncPolicy counts a server refresh as due. @Before points the Firestore seed
 * property at firestore.json and resets the instance. @After clears the property and resets again,
 * so later tests start from an empty database.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MetroMapLoadTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun seed() {
        System.setProperty(FirebaseFirestore.SEED_PROPERTY, File(System.getProperty("metroapp.root"), "stubs/data/firestore.json").path)
        FirebaseFirestore.resetForTests()
    }

    @After fun unseed() {
        System.clearProperty(FirebaseFirestore.SEED_PROPERTY)
        FirebaseFirestore.resetForTests()
    }

    @Test fun loadsTheSchemeSavesItForOfflineAndFollowsTheTranslateSetting() {
        val repo = MetroRepository(context)
        val stations = mutableStateOf(emptyList<Station>())
        val lines = mutableStateOf(emptyList<Line>())
        val linesMap = mutableStateOf(emptyMap<String, Line>())
        val districts = mutableStateOf(emptyList<District>())
        val numbers = mutableStateOf(emptyList<LineNumber>())
        val isLoading = mutableStateOf(true)
        runBlocking {
            loadMetroData(repo, stations, mutableStateOf(false), mutableStateOf(false), isLoading, mutableStateOf(false),
                MainScope(), lines, linesMap, districts, numbers)
        }
        // Drained so that work loadMetroData posted to the main thread has run before the states
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(isLoading.value)
        assertEquals(13, stations.value.size)
        assertTrue(stations.value.single { it.id == "2-1" }.isClosed)
        assertEquals("#F0506E", linesMap.value.getValue("1").darkColor)
        assertEquals(3, districts.value.size)
        assertEquals(LineNumber("n2", 350f, 110f, "2", "2"), numbers.value.single { it.id == "n2" })
        // A successful load also records the stations fetch time, which the refresh policy reads.
        assertTrue(SchemaSyncPolicy.lastFetchedMillis(context, SchemaSyncPolicy.STATIONS) > 0)

        // The saved scheme serves an empty database (offline), for the same language settings only
        var cache: MetroMapCacheData? = null
        // The cache appears asynchronously, so it is polled up to 50 times at 100 ms, about five
        // seconds.
        for (i in 0 until 50) { cache = runBlocking { repo.loadMetroCache() }; if (cache != null) break; Thread.sleep(100) }
        System.clearProperty(FirebaseFirestore.SEED_PROPERTY)
        FirebaseFirestore.resetForTests()
        // With the seed removed the database is empty, yet a new repository still gets the same
        // stations from the saved scheme.
        assertEquals(stations.value, runBlocking { MetroRepository(context).loadMetroCache() }?.stations)
        context.getSharedPreferences("app_settings", 0).edit().putBoolean("translate_toggle", true).commit()
        // With translation on, the scheme saved under the old language setting no longer applies,
        // so loadMetroCache returns null.
        assertNull(runBlocking { repo.loadMetroCache() })

        // Reseeding brings the database back so getStations can answer with English names under
        // the new setting.
        seed()
        var english = emptyList<Station>()
        repo.getStations { english = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Nevsky Prospekt", english.single { it.id == "2-2" }.name)
    }

    @Test fun serverRefreshIsDueOncePerSlotAtSevenFifteenAndTwentyOneMoscowTime() {
        val msk = ZoneId.of("Europe/Moscow")
        fun at(day: Int, h: Int, m: Int) = ZonedDateTime.of(2025, 1, day, h, m, 0, 0, msk).toInstant().toEpochMilli()
        // Slots start at 7:00, 15:00 and 21:00 Moscow time: 16:30 falls in the 15:00 slot, 06:00
        // belongs to the previous day's 21:00 slot, and exactly 07:00 already counts as its own
        // slot.
        assertEquals(at(10, 15, 0), SchemaSyncPolicy.lastSlotStartMillis(at(10, 16, 30)))
        assertEquals(at(9, 21, 0), SchemaSyncPolicy.lastSlotStartMillis(at(10, 6, 0)))
        assertEquals(at(10, 7, 0), SchemaSyncPolicy.lastSlotStartMillis(at(10, 7, 0)))
        // A key never fetched is due; once it is marked fetched it is not, within the same slot.
        assertTrue(SchemaSyncPolicy.isRefreshDue(context, "lines"))
        SchemaSyncPolicy.markFetched(context, "lines")
        assertFalse(SchemaSyncPolicy.isRefreshDue(context, "lines"))
    }
}
