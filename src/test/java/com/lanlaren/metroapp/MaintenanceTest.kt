/*
 * Checks the maintenance feature end to end: MaintenanceRepository fetching maintenance.json from
 * a local StubServer or from an OkHttp interceptor, MaintenanceConfig.parse validating and
 * normalising that JSON, and the Compose pieces that show the banner and cover blocked sections.
 * Each server test copies the stub data to a temporary directory, writes its own maintenance.json
 * there and serves that copy. @After stops the server and deletes the copy. refresh() returns the
 * wait before the next poll in milliseconds, and the tests pin both that wait and the config it
 * publishes.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaintenanceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    /**
     * Stub data root under the metroapp.root system property; it is only copied here, and each
     * test edits its own copy.
     */
    private val data = File(System.getProperty("metroapp.root"), "stubs/data")
    private var tmp: File? = null

    @After fun stop() { server.stop(); tmp?.deleteRecursively() }

    /** The stub server's data with maintenance.json replaced by [json]. */
    private fun serve(json: String): String {
        val dir = kotlin.io.path.createTempDirectory("maint").toFile().also { tmp = it }
        data.copyRecursively(dir)
        File(dir, "maintenance.json").writeText(json)
        return "http://127.0.0.1:" + server.start(0, dir)
    }

    @Test fun limitAccessShowsTheTextAndBlockModeCoversTheListedSection() {
        val repo = MaintenanceRepository(serve("""{"limitAccess":true,"mode":"block","message":"Работы на линии 2",
            "blockedMessage":"Карты недоступны","blockedSections":["transport_cards"],"expiresAt":"2099-01-01T10:00:00Z"}"""))
        // A successful fetch yields a 30 000 ms wait, the same value the 429 test gets as its
        // fallback.
        assertEquals(30_000L, runBlocking { repo.refresh() })
        var cardsTapped = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme {
                val config by repo.config.collectAsState()
                config?.bannerText?.let { MaintenanceBannerContent(it) }
                MaintenanceSectionGate(AppSection.TRANSPORT_CARDS, config) {
                    Button(onClick = { cardsTapped = true }) { Text("cards screen") }
                }
                // MAP is not in blockedSections, so this overlay must draw nothing; the
                // single-match count below relies on that.
                MaintenanceOverlayIfBlocked(AppSection.MAP, config)
            }
        }
        compose.onNodeWithText("Работы на линии 2").assertIsDisplayed()
        compose.onNodeWithText("Карты недоступны").assertIsDisplayed()
        compose.onNodeWithText("Maintenance until", substring = true).assertIsDisplayed()
        assertEquals(1, compose.onAllNodesWithText("Карты недоступны").fetchSemanticsNodes().size)
        // The gated button is still in the tree, yet its click never reaches onClick, so the gate
        // both covers the content and takes its touches.
        compose.onNodeWithText("cards screen").performClick()
        assertFalse(cardsTapped)
    }

    @Test fun parseKeepsOnlyValidConfigsAndNormalises() {
        // limitAccess must be a real JSON boolean and the root must be an object; a string "true"
        // or an array gives null, not a config.
        assertNull(MaintenanceConfig.parse("""{"limitAccess":"true"}"""))
        assertNull(MaintenanceConfig.parse("[]"))
        val c = MaintenanceConfig.parse("""{"limitAccess":true,"mode":" BLOCK ","message":"a\u0007b  ",
            "blockedSections":[" Map ",1,null,["news"]],"expiresAt":"2026-05-01T12:00:00+03:00","revision":3.9}""")!!
        assertEquals("ab", c.message)
        assertEquals(setOf("map", "1"), c.blockedSections)
        assertEquals(Instant.parse("2026-05-01T09:00:00Z"), c.expiresAt)
        assertEquals(3L, c.revision)
        assertTrue(c.isBlocked(AppSection.MAP))
        assertFalse(c.isBlocked(AppSection.NEWS))
        assertEquals(300, MaintenanceConfig.parse("""{"limitAccess":true,"message":"${"x".repeat(400)}"}""")!!.message.length)
        // Without mode block the config is only a warning: listed sections stay open, an
        // unparseable expiresAt becomes null, and no message means no banner text.
        val warning = MaintenanceConfig.parse("""{"limitAccess":true,"blockedSections":["map"],"expiresAt":"soon"}""")!!
        assertFalse(warning.isBlocked(AppSection.MAP))
        assertNull(warning.expiresAt)
        assertNull(warning.bannerText)
        assertFalse(MaintenanceConfig.parse("""{"limitAccess":false,"mode":"block","blockedSections":["map"]}""")!!
            .isBlocked(AppSection.MAP))
    }

    @Test fun anExpiredBlockNoLongerCovers() {
        // An expiresAt in the past lets the block lapse, so the gate shows its content and not
        // blockedMessage.
        val config = MaintenanceConfig.parse("""{"limitAccess":true,"mode":"block","blockedMessage":"Закрыто",
            "blockedSections":["map"],"expiresAt":"2000-01-01T00:00:00Z"}""")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaintenanceSectionGate(AppSection.MAP, config) { Text("map screen") }
        }
        compose.onNodeWithText("map screen").assertIsDisplayed()
        compose.onNodeWithText("Закрыто").assertDoesNotExist()
    }

    @Test fun tooManyRequestsWaitsRetryAfterWithinBoundsAndKeepsTheLastConfig() {
        var answer: Pair<Int, String?> = 200 to null
        // The interceptor answers every call from the current answer pair without any network;
        // only a 200 carries a config body, and Retry-After is set only when given.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val (code, retryAfter) = answer
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                .apply { retryAfter?.let { header("Retry-After", it) } }
                .body((if (code == 200) """{"limitAccess":true,"message":"m"}""" else "").toResponseBody()).build()
        }.build()
        val repo = MaintenanceRepository("http://maintenance.test", client)
        runBlocking {
            assertEquals(30_000L, repo.refresh())
            // Retry-After is read in seconds and clamped to 30–300 s: 120 gives 120 000 ms, 5
            // rises to 30 000, 900 falls to 300 000, and a missing header or a 503 falls back to
            // 30 000.
            answer = 429 to "120"; assertEquals(120_000L, repo.refresh())
            answer = 429 to "5"; assertEquals(30_000L, repo.refresh())
            answer = 429 to "900"; assertEquals(300_000L, repo.refresh())
            answer = 429 to null; assertEquals(30_000L, repo.refresh())
            answer = 503 to null; assertEquals(30_000L, repo.refresh())
        }
        // None of the failed polls cleared or replaced the config from the first 200, so the
        // banner still reads "m".
        assertEquals("m", repo.config.value?.bannerText)
    }
}
