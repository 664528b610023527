/*
 * Drives the card-related Compose screens inside a bare ComponentActivity under Robolectric with
 * Russian resources, against Firestore and FirebaseAuth reset before and after each test and a
 * freshly created user. Tests seed documents through put(), which splits a slash path into
 * collection and document, then click, type and swipe through the UI and check both what is shown
 * and what ends up in Firestore. The settings test also checks the clipboard, the reminder alarm
 * and the delete callback, and the history test checks merging, sorting, swipe deletion and a user
 * switch. The FAQ test runs a StubServer whose URLs are passed through system properties.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import stubserver.StubServer

/**
 * The ru qualifier loads Russian resources, which every text matcher below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru")
class CardScreensTest {
    // ComponentActivity is not in the app's manifest: it is made known before the rule starts it.
    private val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * RuleChain runs the outer statement first and nests the compose rule inside base.evaluate(),
     * which is what puts the registration before the launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)
    private val activity get() = rule.activity

    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("c@metroapp.example", "secret1").result.user!!.uid
    }

    @After
    fun tearDown() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun user() = db.collection("users").document(uid)
    /**
     * Splits at the last slash: "users/<uid>/cards/c1" becomes collection path "users/<uid>/cards"
     * and document id "c1".
     */
    private fun put(path: String, fields: Map<String, Any?>) {
        db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).set(fields).result
    }
    /**
     * Reads the card's stored fields, which the assertions compare with what the screen saved.
     */
    private fun card(id: String) = user().collection("cards").document(id).get().result

    @Test
    fun cardSettingsRenameStyleCopyReminderAndDelete() {
        val app = activity.application
        // Permission, exact alarms and the notif_cards switch mirror the reminder test's setup, so
        // turning the reminder on below is checked against a scheduled alarm.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("notif_cards", true).apply()
        // The 2099 end date keeps every lead day in the future.
        put("users/$uid/cards/c1", mapOf("name" to "Моя карта", "type" to "standart", "podorozhnik" to true,
            "fullNumber" to "9643907800000000013", "monthlyEndDate" to "31.12.2099"))
        // Receives whatever the delete callback is handed and stays null until deletion is
        // confirmed.
        var deleteRequested: String? = null
        activity.setContent {
            CardSettingsScreen("c1", "9643907800000000013", "standart", null, { deleteRequested = it }, {})
        }

        // Rename: the new name shows once Firestore has it.
        rule.onNodeWithText("Моя карта").performClick()
        // The surrounding spaces are trimmed on save, as the stored value below shows.
        rule.onNode(hasSetTextAction()).performTextReplacement("  Рабочая ")
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Рабочая").assertExists()
        assertEquals("Рабочая", card("c1").getString("name"))

        // Style: a Podorozhnik card is offered its own styles.
        rule.onNodeWithText("Оформление карты").performClick()
        // For a Podorozhnik card the Льготный style is not offered, and ЕКП is stored under the
        // type "ekp".
        rule.onNodeWithText("Льготный").assertDoesNotExist()
        rule.onNodeWithText("ЕКП").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        // Lets the work started by the click run before the card is read.
        rule.waitForIdle()
        assertEquals("ekp", card("c1").getString("type"))

        // Long press copies the number as stored, without the spaces shown.
        rule.onNodeWithText("9643 9078 0000 0000 013").performTouchInput { longClick() }
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("9643907800000000013", clip.getItemAt(0).text.toString())

        // Reminder on: stored on the card and an alarm set the default day before the pass ends.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertEquals(true, card("c1").getBoolean("notify"))
        // No lead days are set in the preferences in this test, and one alarm results.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.size)
        // Turning the switch off again stores notify false.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertEquals(false, card("c1").getBoolean("notify"))

        // Delete asks first, then hands the card to the caller.
        rule.onNodeWithContentDescription("Удалить").performClick()
        assertNull(deleteRequested)
        // The confirm button carries the same word as the icon's description; only this second
        // click passes "c1" to the callback.
        rule.onNodeWithText("Удалить").performClick()
        rule.waitForIdle()
        assertEquals("c1", deleteRequested)
    }

    @Test
    fun tariffsOfOneCardAndOfAllTypes() {
        // Rate documents are keyed by card type and hold a header1 title and numbered name1-N and
        // value1-N pairs; the entry numbered 4, after a gap at 3, is expected not to show.
        put("rates/podoroznik", mapOf("header1" to "Кошелёк", "name1-1" to "Метро", "value1-1" to "70 ₽"))
        put("rates/lgotniy", mapOf("header1" to "Льготы", "name1-1" to "Месяц", "value1-1" to "700 ₽",
            "name1-2" to "Полгода", "value1-2" to "3 000 ₽", "name1-4" to "Не видно"))
        put("rates/ekp", mapOf("name1-1" to "ЕКП проезд", "value1-1" to "0 ₽"))
        // No rates document exists for "standart", hence "Тарифы не найдены" at first.
        val standard = TransportCard(id = "c1", type = "standart", isManual = false, podorozhnik = false)
        // One setContent switches between the two screens through this state.
        val screen = androidx.compose.runtime.mutableStateOf(0)
        activity.setContent {
            if (screen.value == 0) CardRatesScreen(standard, onClose = {})
            else AllCardsRatesScreen(onTabSelected = {}, onFaqClick = {})
        }

        // A standard non-Podorozhnik card picks its type first.
        rule.onNodeWithText("Тарифы не найдены").assertExists()
        rule.onNodeWithText("Выбрать тип карты").performClick()
        // Podorozhnik is not among the types a non-Podorozhnik card may pick.
        rule.onNodeWithText("Подорожник").assertDoesNotExist()
        rule.onNodeWithText("Льготный").performClick()
        // After saving Льготный, the screen shows the contents of rates/lgotniy.
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Льготы").assertExists()
        rule.onNodeWithText("Полгода").assertExists()
        rule.onNodeWithText("3 000 ₽").assertExists()
        rule.onNodeWithText("Не видно").assertDoesNotExist()

        // The all-types screen opens on the Podorozhnik rates; choosing ЕКП swaps in rates/ekp and
        // drops them.
        screen.value = 1
        rule.onNodeWithText("Метро").assertExists()
        rule.onNodeWithText("70 ₽").assertExists()
        rule.onNodeWithText("ЕКП").performClick()
        rule.onNodeWithText("ЕКП проезд").assertExists()
        rule.onNodeWithText("Метро").assertDoesNotExist()
    }

    @Test
    fun historyIsFilledFromCardsSortedByDateAndSwipedAway() {
        // c1 has a last payment of 15050 kopecks with an ISO date; c2 has a zero payment and a
        // pass period in dotted form.
        put("users/$uid/cards/c1", mapOf("name" to "Основная", "type" to "podoroznik", "fullNumber" to "1",
            "lastPaymentDate" to "2025-03-05", "lastPaymentKopecks" to 15050L))
        put("users/$uid/cards/c2", mapOf("name" to "Школьная", "type" to "student", "fullNumber" to "2",
            "lastPaymentKopecks" to 0L, "monthlyStartDate" to "01.02.2025", "monthlyEndDate" to "28.02.2025"))
        // An existing history entry for c1 with an outdated card name and 5000 kopecks.
        put("users/$uid/payment_history/old", mapOf("cardId" to "c1", "cardName" to "Прежнее имя", "cardType" to "podoroznik",
            "cardNumber" to "1", "paymentDate" to "31.01.2025", "paymentKopecks" to 5000L))
        // Delegated state, so assigning tab later recomposes the screen.
        var tab by mutableStateOf(1)
        activity.setContent { PaymentHistoryScreen(selectedTab = tab, onTabSelected = {}, onFaqClick = {}) }
        rule.waitForIdle()

        // The last payment and the monthly pass are added once; old entries take the card's name.
        val history = user().collection("payment_history")
        // One existing entry plus c1's payment plus c2's pass makes 3; c2's zero payment adds
        // none.
        assertEquals(3, history.get().result.size())
        // 15050 kopecks is shown as +150₽.
        rule.onNodeWithText("+150₽").assertExists()
        rule.onNodeWithText("Льготный проезд").assertExists()
        // The old entry now shows c1's current name instead of the one stored with it.
        rule.onNodeWithText("Прежнее имя").assertDoesNotExist()
        // Newest first, whatever form each date was stored in.
        assertEquals(listOf("05.03.2025", "01.02.2025", "31.01.2025"), shownDates())

        // The +50₽ row is the old 5000-kopeck entry; swiping its parent left deletes its document.
        rule.onNodeWithText("+50₽").onParent().performTouchInput { swipeLeft() }
        rule.waitForIdle()
        assertNull(history.document("old").get().result.data)
        assertEquals(listOf("05.03.2025", "01.02.2025"), shownDates())

        // Another user signed in: the first one's history, changed later, stays away.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("d@metroapp.example", "secret1").result
        // Changing the tab forces a recomposition under the new user.
        tab = 0
        rule.waitForIdle()
        // Written under the first user's path after the switch, so it must not reach the screen.
        history.document("new").set(mapOf("cardId" to "c1", "paymentDate" to "01.04.2025", "paymentKopecks" to 700L)).result
        rule.waitForIdle()
        assertEquals(emptyList<String>(), shownDates())
    }

    @Test
    fun faqShowsAnswersTheActivationStepsAndTheFeedbackForm() {
        // The port start returns goes to urlProperties, whose entries are set as system properties
        // here and cleared in the finally block, so they do not outlive the test.
        val server = StubServer()
        // Stub data comes from stubs/data under the directory named by the metroapp.root system
        // property.
        val port = server.start(0, File(System.getProperty("metroapp.root"), "stubs/data"))
        StubServer.urlProperties(port).forEach { (k, v) -> System.setProperty(k, v) }
        try {
            // The document id Карты becomes the section title; question2 has no answer, and
            // question4 follows a gap and is expected hidden.
            put("faq/Карты", mapOf("question1" to "Как добавить карту?", "answer1" to "Приложите её к телефону.",
                "question2" to "Где баланс?", "question4" to "Не видно"))
            activity.setContent { FaqScreen(onClose = {}) }

            rule.onNodeWithText("Карты").assertExists()
            rule.onNodeWithText("Не видно").assertDoesNotExist()
            // Answers stay collapsed until their question is clicked.
            rule.onNodeWithText("Приложите её к телефону.").assertDoesNotExist()
            rule.onNodeWithText("Как добавить карту?").performClick()
            rule.onNodeWithText("Приложите её к телефону.").assertExists()

            // Opens the activation steps, which Понятно closes again.
            rule.onNodeWithText("Как активировать пополнение").performClick()
            rule.onNodeWithText("1. Приложите карту к валидатору").assertExists()
            rule.onNodeWithText("Понятно").performClick()

            rule.onNodeWithText("Обратная связь").performClick()
            rule.onNodeWithText("Описание").assertExists()
        } finally {
            server.stop()
            StubServer.urlProperties(port).keys.forEach(System::clearProperty)
        }
    }

    private fun shownDates(): List<String> {
        // Matches texts such as "05.03.2025, 14:20" and captures the date part.
        val date = Regex("""(\d\d\.\d\d\.\d{4}), \d\d:\d\d""")
        // Keeps every node with at least one fully matching text, then returns the captured date
        // of each in the order fetchSemanticsNodes gives them, which the tests compare against
        // newest-first lists.
        return rule.onAllNodes(SemanticsMatcher("date") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { date.matches(it.text) } == true
        }).fetchSemanticsNodes().map { n ->
            date.matchEntire(n.config[SemanticsProperties.Text].first().text)!!.groupValues[1]
        }
    }
}
