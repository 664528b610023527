/*
 * Checks the cards tab against two cards seeded for a freshly signed-in user. Card "a" has a
 * kopeck balance and card "b" has a monthly pass end date. The same view model and tutorial state
 * serve the whole test. Each test waits on text or on the view model, then checks what the screen
 * shows against the view model's list and the stored documents. `deleteFromSettings` drives the
 * edit, delete and confirm steps that the undo test repeats.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.lanlaren.metroapp.CardsTestSupport.waitFor
import com.lanlaren.metroapp.CardsTestSupport.waitForText
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cards tab: the signed-in user's cards with balance or days left, reorder, delete with undo, the empty state, the guest prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardsTabTest {
    /**
     * The rule starts no activity of its own; screens come from `CardsTestSupport.show`, and the
     * rule finds and drives whatever they compose.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use asks `ApplicationProvider` for the application context again rather
     * than keeping one from before the test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var uid: String
    private lateinit var vm: TransportCardsViewModel
    /**
     * Shared with the screen so the first test can read the bounds the tutorial recorded for its
     * targets.
     */
    private val tutorial = TutorialState()

    /**
     * Signs in first because `signIn` resets Firestore and Auth, which would wipe cards written
     * before it. The view model is built only after both cards are written. `orderIndex` 0 and 1
     * put "a" before "b", and the reorder test expects that order to flip.
     */
    @Before fun seed() {
        uid = CardsTestSupport.signIn()
        // 12345 kopecks is the balance the first test expects shown as 123 roubles, since 12345 /
        // 100 leaves 123 whole roubles.
        CardsTestSupport.cards(uid).document("a").set(mapOf(
            "name" to "Рабочая", "fullNumber" to "9643307800000000011", "balanceKopecks" to 12345L,
            "type" to "standart", "isManual" to false, "orderIndex" to 0)).result
        // The end date is four days from today, and the first test expects five days left because
        // the end day itself counts.
        CardsTestSupport.cards(uid).document("b").set(mapOf(
            "name" to "Проездной", "fullNumber" to "9643307800000000029", "balanceKopecks" to 0L,
            "monthlyEndDate" to LocalDate.now().plusDays(4).toString(), "type" to "student",
            "isManual" to false, "orderIndex" to 1)).result
        // Built after the seed, so its first load already sees both cards.
        vm = TransportCardsViewModel()
        CardsTestSupport.show { TransportCardsScreen(vm, onPayRide = {}, onAddCard = {}, tutorialState = tutorial) }
    }

    /**
     * Ends this test's screens so nothing keeps running or leaves the main looper stuck for the
     * next test.
     */
    @After fun close() = CardsTestSupport.closeScreens()

    /**
     * The first card is centred at start, so its balance shows first. Swiping left on its number
     * moves the pager to the pass card.
     */
    @Test fun cardsShowBalanceThenDaysLeft() {
        compose.waitForText(app.getString(R.string.balance_rub, 123))
        // The tutorial's cards step rings the badge around the balance (not the whole card).
        val balance = compose.onNodeWithText(app.getString(R.string.balance_rub, 123), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val badge = tutorial.bounds.getValue(TutorialTarget.CARDS_INFO)
        // Allows 2 pixels between the centres of the balance text and the tutorial badge on each
        // axis.
        assertEquals(balance.center.x, badge.center.x, 2f)
        assertEquals(balance.center.y, badge.center.y, 2f)
        // Swipes on card "a"'s number, which is only on the card, so the gesture lands on that
        // card and not on the tab's name line.
        compose.onNodeWithText("9643307800000000011").performTouchInput { swipeLeft() }
        // The end day counts: four days ahead leaves five.
        compose.waitForText(app.resources.getQuantityString(R.plurals.days_left, 5, 5))
        compose.onNodeWithText("Проездной").assertExists()
    }

    /**
     * A long press opens the reorder dialog. Dragging the first row's handle below the second and
     * applying must reverse the order in the view model and in the stored `orderIndex` values.
     */
    @Test fun longPressReordersByDraggingAndApplying() {
        compose.waitForText("9643307800000000011")
        compose.onNodeWithText("9643307800000000011").performTouchInput { longClick() }
        compose.waitForText(app.getString(R.string.reorder_cards_title))
        // The names in the dialog (the tab shows the centred card's name as well).
        val first = compose.onAllNodesWithText("Рабочая", useUnmergedTree = true).onLast().getBoundsInRoot()
        val second = compose.onAllNodesWithText("Проездной", useUnmergedTree = true).onLast().getBoundsInRoot()
        // The first card's row (the innermost surface around its name); its handle is the trailing icon.
        val row = compose.onAllNodes(
            hasAnyDescendant(hasText("Рабочая")) and SemanticsMatcher.expectValue(SemanticsProperties.IsTraversalGroup, true),
            useUnmergedTree = true
        ).onLast()
        // Presses 40 dp in from the row's trailing edge, at its vertical centre, where the handle
        // sits. It then moves down in 12 equal steps. The total is 1.5 times the gap between the
        // two names. With a 60 px gap, each step is 7.5 px and the whole drag is 90 px, past the
        // second row.
        row.performTouchInput {
            // The bounds are in dp, so the gap between the rows' tops is turned into pixels inside
            // the touch input scope.
            val dy = (second.top - first.top).toPx()
            down(Offset(width - 40.dp.toPx(), centerY))
            repeat(12) { moveBy(Offset(0f, dy * 1.5f / 12)) }
            up()
        }
        compose.onNodeWithText(app.getString(R.string.button_apply)).performClick()
        // The view model's new order is awaited first; only then is the stored order read back
        // through `orderIndex`.
        waitFor { vm.cards.value.map { it.id } == listOf("b", "a") }
        val stored = CardsTestSupport.cards(uid).orderBy("orderIndex").get().result.documents.map { it.id }
        assertEquals(listOf("b", "a"), stored)
    }

    /**
     * Deleting removes the card from the view model at once and shows the unlinked snackbar. Undo
     * must bring it back, and the stored document must survive past the delay. A second delete,
     * left alone, must remove the stored document after the delay.
     */
    @Test fun cardDeletedInItsSettingsComesBackOnUndoAndGoesAfterTheDelay() {
        val unlinked = app.getString(R.string.card_unlinked)
        compose.waitForText("9643307800000000011")
        deleteFromSettings()
        compose.waitForText(unlinked)
        // Only "b" is left right after the delete of the centred card "a", though its document is
        // still stored.
        assertEquals(listOf("b"), vm.cards.value.map { it.id })
        compose.onNodeWithText(app.getString(R.string.action_undo)).performClick()
        // Waits for the snackbar to leave after undo before checking that both cards are back.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(unlinked)).fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf("a", "b"), vm.cards.value.map { it.id }.toSet())
        // Moves the main looper six seconds on, past the deletion delay, so a pending delete that
        // undo failed to cancel would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(CardsTestSupport.cards(uid).document("a").get().result.exists())

        // Now the centred card (the pager keeps the one it showed) goes for good.
        val gone = if (compose.onAllNodes(hasText("Проездной")).fetchSemanticsNodes().isNotEmpty()) "b" else "a"
        deleteFromSettings()
        compose.waitForText(unlinked)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Polls because the stored delete lands after the looper has been moved on; the wait fails
        // after its 10-second default.
        waitFor { !CardsTestSupport.cards(uid).document(gone).get().result.exists() }
        // Removing the deleted id from "ab" leaves the survivor; for example, when `gone` is "b",
        // the list must be exactly ["a"].
        assertEquals(listOf("ab".replace(gone, "")), vm.cards.value.map { it.id })
    }

    /**
     * Tapping the first top-up button opens top-up for card "a". Its title joins the card name
     * with the last four digits of its number.
     */
    @Test fun topUpOpensForTheCard() {
        compose.waitForText("9643307800000000011")
        compose.onAllNodesWithText(app.getString(R.string.top_up_btn)).onFirst().performScrollTo()
        // The top-up screen's rotating warning never stops: from here the clock is moved on by hand.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText(app.getString(R.string.top_up_btn)).onFirst().performClick()
        // 500 ms lets the top-up screen come in before its title is checked.
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("Рабочая · " + app.getString(R.string.card_number_suffix, "0011")).assertExists()
    }

    /**
     * Checks two cases. With every card deleted, the empty state's add button calls `onAddCard`.
     * After sign-out, a new view model asks the guest to sign in.
     */
    @Test fun noCardsOfferTheAddButtonAndAGuestIsAskedToSignIn() {
        // The screen from `seed` would also show an add button, so it is closed before one with a
        // recording callback is shown.
        CardsTestSupport.closeScreens() // this one's add button is watched
        var added = false
        CardsTestSupport.show { TransportCardsScreen(vm, onPayRide = {}, onAddCard = { added = true }, tutorialState = TutorialState()) }
        // The deletes are not awaited here; `waitForText` below polls until the empty state
        // appears.
        listOf("a", "b").forEach { CardsTestSupport.cards(uid).document(it).delete() }
        compose.waitForText(app.getString(R.string.no_cards))
        compose.onNodeWithText(app.getString(R.string.add_card_btn)).performClick()
        assertTrue(added)
        CardsTestSupport.closeScreens()
        // A new view model is built after sign-out, so it starts with no signed-in user.
        FirebaseAuth.getInstance().signOut()
        CardsTestSupport.show { TransportCardsScreen(TransportCardsViewModel(), onPayRide = {}, onAddCard = {}, tutorialState = TutorialState()) }
        compose.waitForText(app.getString(R.string.sign_in_to_add_card))
    }

    /**
     * Opens the centred card's settings, taps the delete icon, found by its content description,
     * then the confirm button with the same word. It then steps the clock past the settings'
     * closing.
     */
    private fun deleteFromSettings() {
        compose.onNodeWithText(app.getString(R.string.edit)).performClick()
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // 300 ms covers the 260 ms delay with a little to spare; with less, the settings could
        // still be shown when the test moves on.
        compose.mainClock.advanceTimeBy(300) // the settings close after their exit animation (delay 260)
    }
}
