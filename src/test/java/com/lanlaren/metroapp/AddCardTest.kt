/*
 * Drives the add-card and rescan screens under Robolectric against the stub server, then reads
 * back the Firestore documents they wrote for the signed-in user. Each test signs in and starts
 * the server first, and afterwards closes the screens, stops the server and clears the reader-keys
 * property. Cards come from the nfc-cards.json entries loaded by name and are tapped on the shown
 * activity. The reader gets its keys through that system property, so a test sets it before the
 * tap it is meant for. Typed cards are keyed by their number; scanned ones are keyed by the tag
 * id, 5A3C9E21 here.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanlaren.metroapp.CardsTestSupport.waitFor
import com.lanlaren.metroapp.CardsTestSupport.waitForText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubnfc.StubMifareCard
import stubserver.StubServer

/** Adding a card by number and by NFC (the card stand-in), and updating a saved card by scanning it again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddCardTest {
    /**
     * An empty rule hosts no activity: CardsTestSupport.show supplies the screen, and the rule
     * only finds nodes and waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer()
    private lateinit var uid: String
    /**
     * Set by the screen's onClose lambda; waitFor polls it to learn that the screen finished.
     */
    private var closed = false
    private val cardsFile = File(CardsTestSupport.root, "stubs/data/nfc-cards.json")

    @Before fun setUp() {
        // The uid scopes the cards collection that doc reads and the seeding in the rescan test
        // writes.
        uid = CardsTestSupport.signIn()
        CardsTestSupport.startServer(server)
    }

    @After fun tearDown() {
        CardsTestSupport.closeScreens()
        server.stop()
        // Without this, one test's reader keys would still be set when the next test runs.
        System.clearProperty(NfcReaderWithKeys.KEYS_PROPERTY)
    }

    private fun text(id: Int) = app.getString(id)
    /**
     * Reads one card document by id from the signed-in user's collection through the task's
     * result.
     */
    private fun doc(id: String) = CardsTestSupport.cards(uid).document(id).get().result

    @Test fun typedNumberIsCheckedSavedOnceAndRefusedTwice() {
        // With no NFC present, the screen shows the not-supported notice and takes only a typed
        // number.
        StubMifareCard.setNfc(app, present = false)
        CardsTestSupport.show { AddCardScreen(onClose = { closed = true }) }
        compose.waitForText(text(R.string.nfc_not_supported))
        // The 17-digit number shows the invalid message; the 19-digit replacement below lets Next
        // go on.
        compose.onNode(hasSetTextAction()).performTextInput("96439078000000000")
        compose.onNodeWithText(text(R.string.invalid_card_number)).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("9643907800000000013")
        compose.onNodeWithText(text(R.string.next)).performClick()
        compose.waitForText(text(R.string.add_card_choose_style))
        compose.onNode(hasSetTextAction()).performTextInput("Моя карта")
        compose.onNodeWithText(text(R.string.add)).performClick()
        compose.waitForText(text(R.string.manual_confirm_title))
        // The style step and the confirm dialog both show an Add button; the last one is the
        // dialog's.
        compose.onAllNodesWithText(text(R.string.add)).onLast().performClick()
        waitFor { closed }
        val saved = doc("9643907800000000013")
        assertEquals("Моя карта", saved.getString("name"))
        assertEquals(true, saved.getBoolean("isManual"))
        // The stub server knows this number as a Podorozhnik card: its first style is chosen.
        assertEquals(true, saved.getBoolean("podorozhnik"))
        assertEquals("standart", saved.getString("type"))
        assertEquals(false, saved.getBoolean("notify"))

        // Saving cleared the screen back to the number; the same number is refused now.
        compose.waitForText(text(R.string.nfc_not_supported))
        compose.onNode(hasSetTextAction()).performTextInput("9643907800000000013")
        compose.onNodeWithText(text(R.string.next)).performClick()
        compose.waitForText(text(R.string.card_exists_title))
    }

    @Test fun tappedCardIsReadWithTheKeysOfTheSettingAndSaved() {
        // NFC is present but off, which shows the disabled icon; setNfc with default arguments
        // then turns it on, and the open screen switches to the tap prompt.
        StubMifareCard.setNfc(app, enabled = false)
        val card = StubMifareCard.load(cardsFile, "plantain")
        val activity = CardsTestSupport.show { AddCardScreen(onClose = { closed = true }) }
        compose.onNodeWithContentDescription(text(R.string.nfc_disabled)).assertExists()
        StubMifareCard.setNfc(app)
        compose.waitForText(text(R.string.nfc_tap_card_to_back))
        // Keys that open nothing: the card is no transport card.
        System.setProperty(NfcReaderWithKeys.KEYS_PROPERTY, "4:000000000000")
        card.tapOn(activity)
        compose.waitForText(text(R.string.not_transport_card))
        System.setProperty(NfcReaderWithKeys.KEYS_PROPERTY, card.readerKeys())
        card.tapOn(activity)
        // The full number read from the card is shown before it is saved, while the document is
        // keyed by the tag id.
        compose.waitForText("9643307805640182663")
        compose.onNodeWithText(text(R.string.next)).performClick()
        compose.waitForText(text(R.string.add_card_choose_style))
        compose.onNodeWithText(text(R.string.add)).performClick()
        waitFor { closed }
        val saved = doc("5A3C9E21")
        assertEquals("9643307805640182663", saved.getString("fullNumber"))
        // Stored as whole kopecks, so 12350 is 123,50 ₽.
        assertEquals(12350L, saved.getLong("balanceKopecks"))
        assertEquals(50000L, saved.getLong("lastPaymentKopecks"))
        assertEquals("2026-12-10 06:30:00 UTC", saved.getString("lastPaymentDate"))
        assertEquals(14L, saved.getLong("subwayCount"))
        assertEquals(3L, saved.getLong("onGroundCount"))
        assertEquals(false, saved.getBoolean("isManual"))
        // Not a Podorozhnik card for the stub server: the first of the other styles.
        assertEquals(false, saved.getBoolean("podorozhnik"))
        assertEquals("abx_student", saved.getString("type"))
    }

    @Test fun rescanUpdatesOnlyTheSameCard() {
        StubMifareCard.setNfc(app)
        val card = StubMifareCard.load(cardsFile, "plantain")
        System.setProperty(NfcReaderWithKeys.KEYS_PROPERTY, card.readerKeys())
        // The seeded values (balance 100, isManual true, no createdAt) make each change the rescan
        // writes visible.
        CardsTestSupport.cards(uid).document("5A3C9E21").set(mapOf(
            "name" to "Карта", "fullNumber" to "9643307805640182663", "balanceKopecks" to 100L,
            "isManual" to true, "podorozhnik" to false, "orderIndex" to 0)).result
        val saved = TransportCard(id = "5A3C9E21", fullNumber = "9643307805640182663", isManual = true, podorozhnik = false)
        val activity = CardsTestSupport.show { NfcScanScreen(card = saved, onClose = { closed = true }) }
        compose.waitForText(text(R.string.nfc_tap_card_to_back))
        // A different card on this screen is refused with wrong_card, and the check below shows
        // that nothing was written.
        StubMifareCard.load(cardsFile, "plantain-monthly").tapOn(activity)
        compose.waitForText(text(R.string.wrong_card))
        assertEquals(100L, doc("5A3C9E21").getLong("balanceKopecks"))
        // The wrong-card notice stays 3 s before the next tag is taken.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.wrong_card)).fetchSemanticsNodes().isEmpty() }
        card.tapOn(activity)
        // The screen closes itself after its success animation.
        compose.waitUntil(10_000) { compose.waitForIdle(); closed }
        val updated = doc("5A3C9E21")
        assertEquals(12350L, updated.getLong("balanceKopecks"))
        // A scan turns a typed card into a read one.
        assertEquals(false, updated.getBoolean("isManual"))
        assertTrue(updated.get("createdAt") != null)
        // Kopecks are rounded, not cut: 1,13 ₽ is 113 kopecks and 0,29 ₽ is 29.
        val info = NfcTagInfo("5A3C9E21", emptyList(), emptyList(), null, null, null, null, null, null, null, null, null,
            null, null, ParsedPlantainFields("1,13 ₽", null, "0,29 ₽", null, null, null, null, null, null), true)
        // Called directly with a hand-built tag info that fills only the Plantain fields; per the
        // assertion, the first goes to balanceKopecks and the third to lastPaymentKopecks.
        updateCardInFirestore(saved, info, FirebaseFirestore.getInstance(), FirebaseAuth.getInstance()) {}
        assertEquals(113L to 29L, doc("5A3C9E21").run { getLong("balanceKopecks") to getLong("lastPaymentKopecks") })
    }
}
