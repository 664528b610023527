/*
 * Tests the card top-up screen against a StubServer started for each test through
 * CardsTestSupport, with bare ComponentActivity hosts under a plain Application. show() builds an
 * activity holding TopUpScreen and waits until the card check finishes. settle() steps the compose
 * clock and main looper by hand, because auto-advance is off. Links that buttons open are read
 * back as VIEW intents from the shadow application. pay() calls payViaLkpSbp directly with fresh
 * states to check limits and errors without the UI.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Top-up of a card: the methods, SBP through the Podorozhnik API (stub server), the SBP page, bank links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru")
class TopUpTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh server for each test instance, whose port is filled in by setUp.
     */
    private val server = StubServer()
    private var port = 0
    /**
     * The two cards differ only in the podorozhnik flag, which changes the offered methods and
     * whether the payment API accepts the number.
     */
    private val podorozhnik = TransportCard(id = "p", name = "Подорожник", fullNumber = "9643907800000000013", isManual = false, podorozhnik = true)
    private val other = TransportCard(id = "o", name = "Другая", fullNumber = "9643907800000000039", isManual = false, podorozhnik = false)

    @Before fun setUp() {
        port = CardsTestSupport.startServer(server)
        // The rotating warning never stops: the clock is moved on by hand.
        compose.mainClock.autoAdvance = false
    }

    @After fun tearDown() {
        CardsTestSupport.closeScreens()
        // shown stays null when a test built no activity, so the chain then does nothing.
        shown?.pause()?.stop()?.destroy()
        server.stop()
        // Clears the URL system properties derived from this port, so later tests do not inherit
        // them.
        StubServer.urlProperties(port).keys.forEach(System::clearProperty)
    }

    private var shown: ActivityController<ComponentActivity>? = null

    /**
     * Records the controller in shown so that tearDown destroys it, then settles until the
     * card-check text is gone.
     */
    private fun show(card: TransportCard): ActivityController<ComponentActivity> =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.apply {
            get().setContent { MaterialTheme { TopUpScreen(card, onClose = {}) } }
            settle { compose.onAllNodesWithText("Проверяем карту…").fetchSemanticsNodes().isEmpty() }
        }

    /** Moves the clock and the main looper on until [done], the server's answers included. */
    private fun settle(done: () -> Boolean = { false }) {
        // Takes at most 50 steps, each of 100 ms of compose time and 20 ms of real sleep. done is
        // asked only from the sixth step on, so even settle { true } moves the clock at least 600
        // ms. The sleep gives the server's thread time to answer.
        for (i in 0 until 50) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (i >= 5 && done()) return
            Thread.sleep(20)
        }
    }

    private fun click(text: String) {
        // Where a label appears more than once, the last matching node is clicked.
        compose.onAllNodesWithText(text).onLast().performClick()
        settle { true }
    }

    /**
     * Consumes the next started activity from the shadow app, and only a VIEW intent counts, so
     * each call sees a new start or null.
     */
    private fun startedUrl(): String? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test fun methodsFollowTheCardKindAndTheTimeOfDay() {
        show(podorozhnik)
        listOf("СБП", "Сбербанк", "Т-Банк", "ЮMoney", "Картплата").forEach { compose.onNodeWithText(it).assertExists() }
        // The warning turns to its other page every 4 s.
        val warnings = listOf("Оплата проходит на стороннем сервисе.", "Проверьте номер карты перед оплатой.")
        // single fails unless exactly one of the two warning texts is showing at that moment.
        val first = warnings.single { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(4_000)
        compose.onNodeWithText(warnings.single { it != first }).assertExists()
        // Destroys the first screen before the second card is shown.
        shown?.pause()?.stop()?.destroy()

        show(other)
        compose.onNodeWithText("СБП").assertExists()
        compose.onNodeWithText("Сбербанк").assertExists()
        compose.onNodeWithText("Т-Банк").assertDoesNotExist()

        // Sber and the SBP page pause at night, Moscow time.
        assertTrue(isTopUpTimeAvailable(LocalTime.of(1, 0)))
        assertTrue(isTopUpTimeAvailable(LocalTime.of(22, 59)))
        assertFalse(isTopUpTimeAvailable(LocalTime.of(23, 0)))
        assertFalse(isTopUpTimeAvailable(LocalTime.of(0, 59)))
    }

    @Test fun sbpInTheAppOpensTheNspkLinkWithinTheLimits() {
        val screen = show(podorozhnik)
        click("СБП")
        compose.onNodeWithText("Лимит от 40 до 5000 ₽").assertExists()
        // Only digits, at most six; 1 ₽ is below the limits.
        compose.onNode(hasSetTextAction()).performTextReplacement("1a2345678")
        settle()
        compose.onNodeWithText("123456").assertExists()
        compose.onNodeWithText("Пополнить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("1")
        settle()
        compose.onNodeWithText("Пополнить").assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextReplacement("100")
        settle()
        compose.onNodeWithText("Пополнить").assertIsEnabled()
        click("Пополнить")
        var link: String? = null
        // link keeps the first URL found, because startedUrl consumes the intent it reads.
        settle { link = link ?: startedUrl(); link != null }
        // The link must be the payment host followed by exactly 32 upper-case letters or digits.
        assertTrue("$link", Regex("https://qr\\.nspk\\.ru/[A-Z0-9]{32}").matches(link.orEmpty()))

        // Back from the bank app: how to activate the top-up.
        screen.pause().resume()
        settle()
        compose.onNodeWithText("После оплаты пополнение нужно активировать").assertExists()
    }

    /** The activity that starts the bank app, as the screen's context does. */
    private val payer by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it } }

    /**
     * Runs the payment on an Unconfined scope inside runBlocking and joins its job, so error holds
     * the final message. All other states start fresh.
     */
    private fun pay(amount: String, card: String, client: PodorozhnikLkpClient = PodorozhnikLkpClient()): String? {
        val error = mutableStateOf<String?>(null)
        runBlocking {
            payViaLkpSbp(CoroutineScope(Dispatchers.Unconfined), mutableStateOf(amount), mutableStateOf(false), mutableStateOf(null),
                error, client, card, payer.get(), mutableStateOf(null), mutableStateOf(false)).join()
        }
        return error.value
    }

    @Test fun amountsOutsideTheLimitsAndPaymentErrorsShowTheirMessage() {
        // 1 and 5001 both fall outside 40 to 5000 and open no link; 5000 is accepted and opens
        // one.
        assertEquals("Сумма от 40 до 5000 ₽", pay("1", podorozhnik.fullNumber))
        assertEquals("Сумма от 40 до 5000 ₽", pay("5001", podorozhnik.fullNumber))
        assertNull(startedUrl())
        assertEquals("Карта не является картой «Подорожник» или не может быть пополнена", pay("100", other.fullNumber))
        assertNull(pay("5000", podorozhnik.fullNumber))
        assertTrue(startedUrl()!!.startsWith("https://qr.nspk.ru/"))
    }

    @Test fun onlyAnNspkLinkIsPaid() {
        // Lets the stub answer, then parses the JSON body and applies edit before the client reads
        // it.
        fun answered(edit: (JsonObject) -> Unit) = PodorozhnikLkpClient(OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = JsonParser.parseString(response.body!!.string()).asJsonObject.also(edit)
            response.newBuilder().body(body.toString().toResponseBody()).build()
        }.build())
        // Without a payload the link is made from the qrid.
        var qrid = ""
        // Dropping payload while recording qrid shows that the link is built from the payment host
        // plus the qrid.
        assertNull(pay("100", podorozhnik.fullNumber, answered { qrid = it["qrid"]?.asString.orEmpty(); it.remove("payload") }))
        assertEquals("https://qr.nspk.ru/$qrid", startedUrl())
        // A link to another host is no payment.
        assertEquals("Ошибка оплаты", pay("100", podorozhnik.fullNumber, answered { it.addProperty("payload", "https://qr.nspk.ru.example/x") }))
        assertNull(startedUrl())
    }

    @Test fun sbpPageLoadsTheWidgetAndFollowsTheRedirectToNspk() {
        // Opened by the SBP button of a card that is not Podorozhnik.
        val awaitingReturn = mutableStateOf(false)
        val activity = CardsTestSupport.show { SbpWebViewScreen(awaitingReturn, onClose = {}) }
        settle()
        val web = findWebView(activity.window.decorView)!!
        val shadow = shadowOf(web)
        assertEquals(SBP_PAGE_URL, shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // The page's JavaScript bridge is fetched by name, so the test can call it as the page
        // script would.
        val bridge = shadow.getJavascriptInterface("SbpBridge") as SbpRedirectBridge

        // The widget's redirect to its own payment page is turned into the NSPK link.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://pespay.pes.spb.ru/pay/sbpPayment/3f2a9c1e?lang=ru")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://qr.nspk.ru/3f2a9c1e", shadow.lastLoadedUrl)
        // The payment link itself loads normally, so the client does not override it.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("https://qr.nspk.ru/3f2a9c1e")))
        // A link captured by the page's script goes the same way.
        bridge.onRedirectUrlCaptured("https://qr.nspk.ru/AD10000")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://qr.nspk.ru/AD10000", shadow.lastLoadedUrl)
        // The NSPK page hands over to a bank app.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("bank100000000111://qr.nspk.ru/AD10000")))
        assertEquals("bank100000000111://qr.nspk.ru/AD10000", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(awaitingReturn.value)
    }

    @Test fun bankLinksOpenAfterConfirmation() {
        show(podorozhnik)
        // A bank link first asks for confirmation, and Cancel leaves nothing started.
        click("Т-Банк")
        assertNull(startedUrl())
        compose.onNodeWithText("Открыть ссылку?").assertExists()
        click("Отмена")
        assertNull(startedUrl())

        click("ЮMoney")
        click("Перейти")
        assertEquals("https://yoomoney.ru/oplata/popolnenie-karti-podorojnik", startedUrl())
        compose.onNodeWithText("Открыть ссылку?").assertDoesNotExist()
    }

    /**
     * Searches the view tree depth-first for the first WebView.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * A main-frame GET redirect without a user gesture, carrying only a URL and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
