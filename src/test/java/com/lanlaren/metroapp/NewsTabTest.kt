/*
 * Robolectric Compose tests of the news tab, run against a local stub HTTP server started by
 * TestApp and against seeded Firestore documents. Each test gets a fresh server port and
 * MetroApiRepository in start, and stop tears down the launched MainActivity, the repository and
 * the server again. showTab composes ConnectedButtonsScreen in a bare ComponentActivity, with the
 * alerts and badge view models sharing the one repository. postMessage adds a message to the
 * server mid-test, and waitForText polls the semantics tree until the message shows up.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The news tab over the stub server and the seeded Firestore, alone and in the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsTabTest {
    /**
     * Empty rule: it opens no activity itself and drives whichever one the test builds with
     * Robolectric or launches through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Port of the stub server, set in start and used to build postMessage's URL.
     */
    private var port = 0
    private lateinit var repository: MetroApiRepository
    /**
     * Set only by the started-app test; it stays null elsewhere, so stop's close is skipped.
     */
    private var main: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so the application context is looked up when used rather than when the test object
     * is made.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        // TestApp.start starts the stub server and returns its port.
        port = TestApp.start()
        // A fresh repository per test; pullRefreshesAnEmptyList never starts it and finds the list
        // empty.
        repository = MetroApiModule.provideMetroApiRepository()
    }

    @After fun stop() {
        // Switches off again the check that started intents must resolve, which
        // newsShowWithTheirImages turns on.
        shadowOf(app).checkActivities(false)
        // Torn down in reverse of setup: the activity first, then the repository, then the server.
        main?.close()
        repository.destroy()
        TestApp.stop()
    }

    private fun showTab() {
        // setup() takes the bare activity through create, start and resume before its content is
        // set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MaterialTheme {
                // The alerts and badge view models share the test's repository; the lines and news
                // ones come from their factories over the application.
                ConnectedButtonsScreen(
                    AlertsViewModel(repository),
                    LinesViewModelFactory(app).create(LinesViewModel::class.java),
                    NewsViewModelFactory(app).create(NewsViewModel::class.java),
                    NotificationBadgeViewModel(app, repository),
                    shown = true,
                )
            }
        }
    }

    /**
     * Passes once any node's text contains the given text; after 10 000 ms waitUntil throws and
     * the test fails.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun postMessage(json: String) {
        // Sent straight to the stub server, so the app only learns of the message through its own
        // requests.
        val c = URL("http://127.0.0.1:$port/messages").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request and waits for the reply, so the message is on the
        // server before the test goes on.
        assertEquals(201, c.responseCode)
    }

    @Test fun importantMessagesFollowTheServerAndANewOneRaisesTheCount() {
        // Started before the tab is shown, so the seeded message loads without a pull.
        repository.start()
        showTab()
        waitForText("закрыта на вход до 12:00")
        // Another part of the tab: a new message counts as unread on the first button.
        compose.onNodeWithText("Current").performClick()
        // One merged node holding both texts: the Important button with an unread count of 1.
        val importantWithCount = hasText("Important") and hasText("1")
        // The messages already shown on Important count as seen, so there is no count yet.
        compose.onNode(importantWithCount).assertDoesNotExist()
        // Dated a little ahead: "seen" above was marked at a moment finer than the server's seconds.
        postMessage("""{"id":"m-new","body":"Новое сообщение о работе метро","type":"update","date":"${Instant.now().plusSeconds(2)}"}""")
        // The new message, dated after that moment, raises the count to 1.
        compose.waitUntil(10_000) { compose.onAllNodes(importantWithCount).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Important").performClick()
        waitForText("Новое сообщение о работе метро")
        // Showing Important again marks the new message seen, and the count goes.
        compose.onNode(importantWithCount).assertDoesNotExist()

        // Its source opens only after the confirmation.
        compose.onNodeWithText("В новогоднюю ночь", substring = true).assertExists()
        compose.onAllNodes(hasText("Открыть источник"))[0].performClick()
        compose.onNodeWithText("Открыть внешнюю ссылку?").assertExists()
        // Before the confirmation nothing has been started; peek leaves the queue as it is.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        compose.onNodeWithText("Перейти").performClick()
        // nextStartedActivity takes the recorded intent off the queue, which the check above only
        // peeked at.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://metro.example/news/1", started.dataString)
    }

    /**
     * The real MetroApp with Russian resources and a fixed 400 by 860 dp xhdpi screen, so labels
     * such as «Новости» and «Схема» match.
     */
    @Test @Config(application = MetroApp::class, qualifiers = "ru-w400dp-h860dp-xhdpi")
    fun theStartedAppCountsMessagesThatCameWhileTheTabWasLeft() {
        TestApp.startLikeAndroid(app)
        // Kept in main so that stop closes it.
        main = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Пропустить").performClick()
        compose.onNodeWithText("Пропустить").performClick() // the first launch's tutorial
        compose.onNodeWithText("Новости").performClick()
        waitForText("закрыта на вход до 12:00")
        // The count the nav bar shows on the tab (the badge in its icon is left out of the semantics).
        val unread = { var n = -1; main!!.onActivity { n = it.notificationBadgeViewModel.unreadCount.value }; n }
        // Left for the map, the tab stays composed on its important messages: new ones must still count.
        compose.onNodeWithText("Схема").performClick()
        // Nothing is unread yet when the tab is left.
        assertEquals(0, unread())
        postMessage("""{"id":"m-new","body":"Новое сообщение о работе метро","type":"update","date":"${Instant.now()}"}""")
        // The posted message reaches the badge view model even though the tab is not shown.
        compose.waitUntil(10_000) { unread() == 1 }
        compose.waitForIdle() // and it stays: the hidden tab marks nothing seen
        assertEquals(1, unread())
        compose.onNodeWithText("Новости").performClick()
        waitForText("Новое сообщение о работе метро")
        // Back on the tab, the new message is seen and the count drops to 0.
        assertEquals(0, unread())
    }

    @Test fun aNewWarningShowsInTheTopBarUntilDismissed() {
        repository.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MaterialTheme {
                // GlobalAdBar alone, with the ad view model over the Firebase instances and the
                // alert view model over the shared repository.
                GlobalAdBar(
                    AdViewModel(FirebaseAuth.getInstance(), FirebaseFirestore.getInstance(), app),
                    AlertViewModel(app, repository)
                )
            }
        }
        postMessage("""{"id":"w-now","body":"Станция «Садовая» закрыта на вход","type":"warning"}""")
        waitForText("«Садовая» закрыта")
        // The node described as «Закрыть» is the bar's close button.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("«Садовая» закрыта", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Dismissed for good: it doesn't come back on the next start.
        val again = AlertViewModel(app, repository)
        // Runs what the new view model posted to the main looper before its banner is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // null: the dismissal outlived the first view model.
        assertEquals(null, again.bannerMessage.value)
    }

    @Test fun pullRefreshesAnEmptyList() {
        // The repository is not started here, so the list opens empty.
        showTab()
        compose.onNodeWithText("No notifications").assertExists()
        // A 600 px drag down from the top edge of the empty-list text triggers the refresh.
        compose.onNodeWithText("No notifications").performTouchInput { swipeDown(startY = top, endY = top + 600f) }
        waitForText("закрыта на вход до 12:00")
    }

    @Test fun alertsOfALineUnfold() {
        showTab()
        compose.onNodeWithText("Current").performClick()
        // The line's header appears once the current alerts load, while its details stay folded.
        waitForText("Кировско-Выборгская")
        compose.onNodeWithText("Longer headway").assertDoesNotExist()
        // Tapping the header unfolds the alert's title and text.
        compose.onNodeWithText("Line: Кировско-Выборгская").performClick()
        waitForText("Longer headway")
        compose.onNodeWithText("Trains run every 4 minutes.").assertExists()
    }

    @Test fun newsShowWithTheirImages() {
        // The metroapp.root system property gives the project directory, and a PNG from the app's
        // own drawables serves as the image.
        val image = File(System.getProperty("metroapp.root"), "src/main/res/drawable/ic_info.png")
        val news = FirebaseFirestore.getInstance().collection("news")
        // n2 now points at a local file: URI.
        news.document("n2").update("imgUrl", image.toURI().toString())
        showTab()
        // Robolectric's default English locale applies here, so the English tab label and the _en
        // fields are shown.
        compose.onNodeWithText("App news").performClick()
        waitForText("New Gorkovskaya lobby")
        compose.onNodeWithText("Read more").assertExists()
        compose.onNodeWithContentDescription("Fares for 2025").assertExists()

        // A mail link, with no mail app on the phone, says so.
        news.document("n4").set(mapOf("title_en" to "Write to us", "time" to Timestamp.now(),
            "actionUrl" to "help@metroapp.example", "actionTitle_en" to "Write")).result
        // The new document shows up on the open list without reopening it.
        waitForText("Write to us")
        // From here on, an intent that no activity resolves makes startActivity throw, as on a
        // phone with no mail app.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Write").performClick()
        // The failure does not crash the screen; it is reported as the cant_open_link toast.
        assertEquals(app.getString(R.string.cant_open_link), ShadowToast.getTextOfLatestToast())
        compose.waitForIdle() // the press ends here, not in the next test
    }
}
