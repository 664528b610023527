/*
 * Robolectric test of the Podorozhnik backfill over a signed-in user's card documents and a
 * StubServer. setUp signs in and points the app at the server; card writes a card document, flag
 * reads back its podorozhnik field, and flags opens the per-user done mark.
 * PodorozhnikSync.launchBackfill runs in the background, so each check waits on the Firestore or
 * preference state it leaves.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lanlaren.metroapp.CardsTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

/** At start the cards with no Podorozhnik flag are checked against the server once; the flag then stops it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PodorozhnikBackfillTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer()
    /**
     * A new store on each access, over the app's shared preferences.
     */
    private val flags get() = SharedPrefsBackfillFlagStore(app)
    private lateinit var uid: String

    @Before fun setUp() {
        uid = CardsTestSupport.signIn()
        CardsTestSupport.startServer(server)
    }

    @After fun tearDown() = server.stop()

    /**
     * Reading .result right away needs the write's task already complete; podorozhnik may be
     * written as null.
     */
    private fun card(id: String, number: String, podorozhnik: Boolean? = null) =
        CardsTestSupport.cards(uid).document(id).set(mapOf("fullNumber" to number, "podorozhnik" to podorozhnik, "orderIndex" to 0)).result

    /**
     * null when the field is absent or null.
     */
    private fun flag(id: String) = CardsTestSupport.cards(uid).document(id).get().result.get("podorozhnik") as Boolean?

    @Test fun oldCardsGetTheirFlagAndTheBackfillIsDoneOnlyWhenAllAreKnown() {
        card("p", "9643907800000000013")
        card("other", "9643907800000000029")
        card("known", "9643307805640182663", podorozhnik = true)
        PodorozhnikSync.launchBackfill(app)
        waitFor { flag("p") == true }
        // Gives the first run time to end, so the null below is a settled outcome and not a write
        // still on its way.
        Thread.sleep(1_000)
        // A number that fails the Luhn check is never sent; it stays unknown, so the backfill is not done.
        assertNull(flag("other"))
        assertFalse(flags.isDone(uid))

        // The same valid number that known has, now given to other.
        card("other", "9643307805640182663")
        PodorozhnikSync.launchBackfill(app)
        waitFor { flags.isDone(uid) }
        // The server answers false for it, while known keeps its true: a card that already has a
        // flag is left as it is.
        assertEquals(false, flag("other"))
        assertEquals(true, flag("known"))
        assertTrue(flags.isDone(uid))
    }
}
