/*
 * Tests feedback end to end against a local stub server that saves each accepted report as a
 * folder of files. One test drives the dialog, from topic and text checks through screenshot
 * picking to upload. The upload result shows as a snackbar, or as a notification once the app is
 * in the background. The other tests run `FeedbackUploadWorker` directly with built input data.
 * They check which server answers lead to retry or failure, and when attachments are deleted.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * Each test gets a fresh stub server and its own temporary folder for saved reports. Both are torn
 * down in `stop`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One server per test instance, started in `start` on a free port.
     */
    private val server = StubServer()
    /**
     * The stub server writes each accepted report here, as one folder per report.
     */
    private val stored = kotlin.io.path.createTempDirectory("feedback").toFile()

    /**
     * The feedback folder property is set before the server starts. Port 0 lets the system pick a
     * free port, and the app's URL properties are then pointed at it.
     */
    @Before fun start() {
        System.setProperty("stubserver.feedbackDir", stored.path)
        val port = server.start(0, File(System.getProperty("metroapp.root"), "stubs/data"))
        StubServer.urlProperties(port).forEach { (k, v) -> System.setProperty(k, v) }
    }

    @After fun stop() {
        server.stop()
        // The keys do not depend on the port, so `urlProperties(0)` names the same properties that
        // `start` set.
        StubServer.urlProperties(0).keys.forEach { System.clearProperty(it) }
        listOf("stubserver.feedbackDir", "stubserver.feedbackApiKey").forEach { System.clearProperty(it) }
        stored.deleteRecursively()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper and polls up to 1000 times, 10 ms apart, roughly 10 s plus idle time.
     * It returns the first non-null value and otherwise fails naming what it waited for.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        repeat(1000) { idle(); get()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Writes a small file into the cache folder and returns its path, for use as a worker
     * attachment.
     */
    private fun attachment(name: String, text: String = "x") = File(app.cacheDir, name).apply { writeText(text) }.path

    /**
     * Builds worker input with fixed description and device fields; the topic, screenshot paths
     * and log path vary by test.
     */
    private fun input(topic: String = "Схема метро", shots: List<String> = emptyList(), log: String? = null): Data =
        Data.Builder().putString(FeedbackUploadWorker.KEY_TOPIC, topic)
            .putString(FeedbackUploadWorker.KEY_DESCRIPTION, "На схеме нет новой станции")
            .putString(FeedbackUploadWorker.KEY_APP_VERSION, "1.0").putString(FeedbackUploadWorker.KEY_DEVICE_MODEL, "Robolectric")
            .putString(FeedbackUploadWorker.KEY_OS_VERSION, "Android 15 (API 35)")
            .putStringArray(FeedbackUploadWorker.KEY_SCREENSHOT_PATHS, shots.toTypedArray())
            .putString(FeedbackUploadWorker.KEY_LOG_PATH, log).build()

    /**
     * The attempt count lets a test run the worker as if earlier runs had happened. The tests
     * below use 5 to stand for the last run.
     */
    private fun runWorker(data: Data, attempt: Int = 0): ListenableWorker.Result {
        val work = TestListenableWorkerBuilder<FeedbackUploadWorker>(app).setInputData(data).setRunAttemptCount(attempt).build().startWork()
        return await("the worker") { if (work.isDone) work.get() else null }
    }

    private fun storedFeedback(): List<File> = stored.listFiles().orEmpty().toList()

    /**
     * Checks several things in one run. The description has a length check: 9 and 3001 characters
     * keep Send disabled, and 11 characters enable it. A picked 3000×1000 image is uploaded as a
     * 2000×666 JPEG. The log and fields travel alongside it. Cached attachments are removed
     * afterwards. While the app is in front, the result shows as a snackbar, not a notification.
     */
    @Test fun formChecksTheTextAndUploadsScreenshotsAndLogThenTheResultShowsInFrontElseAsANotification() {
        TestApp.startLikeAndroid(app)
        AppNotificationManager.createNotificationChannels(app)
        // Notifications can be posted only with this permission; the background check at the end
        // needs it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The uploaded log must later contain this line.
        FeedbackLogger.log(app, "Test", "before the report")
        // 3000×1000 is larger than the 2000 px width the upload uses. 2000 / 3000 × 1000 gives
        // 666.7, checked below as 666.
        val picture = File(app.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val picked = Uri.parse("content://media/picker/0/1")
        // Serves the picker's content URI from the image file, so the dialog can read what it is
        // given.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { FileInputStream(picture) }
        // Read by the dialog's composition; `onDismiss` sets it to false, checked after the
        // upload.
        var open by mutableStateOf(true)
        val shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val host = shown.get()
        host.setContent { Box { if (open) FeedbackDialog(onDismiss = { open = false }); FeedbackSnackbarHost() } }

        compose.onNodeWithText(app.getString(R.string.select_topic)).performClick()
        // "Предложение" comes from the running stub server, unlike the built-in topics in the next
        // test.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Предложение").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Предложение").performClick()
        compose.onNodeWithText("OK").performClick()
        val send = compose.onNodeWithText(app.getString(R.string.send))
        val description = compose.onNodeWithText(app.getString(R.string.feedback_description))
        description.performTextReplacement("123456789"); send.assertIsNotEnabled()
        description.performTextReplacement("x".repeat(3001)); send.assertIsNotEnabled()
        description.performTextReplacement("Нет станции"); send.assertIsEnabled()
        compose.onNodeWithText(app.getString(R.string.feedback_contact_label)).performTextReplacement("@rider")

        compose.onNodeWithText(app.getString(R.string.feedback_add_screenshots), substring = true).performClick()
        // Takes the picker intent the dialog started and answers it with a clip holding the
        // registered URI. This acts as if the user picked one image.
        val pick = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, picked) })
        // One picked image out of an allowed three.
        compose.onNodeWithText("(1 / 3)", substring = true).assertExists()
        send.performClick()

        // Waits for a saved folder that already has `fields.json`, so the check does not catch a
        // folder still being written.
        val saved = await("the upload") { storedFeedback().singleOrNull()?.takeIf { File(it, "fields.json").exists() } }
        // The snackbar shows the saved folder's name as the report id.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(app.getString(R.string.feedback_success_id, saved.name), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(open)
        val fields = JsonParser.parseString(File(saved, "fields.json").readText()).asJsonObject
        assertEquals("Предложение", fields["topic"].asString)
        assertEquals("Нет станции", fields["description"].asString)
        assertEquals("@rider", fields["contact"].asString)
        // Screenshots and log get index prefixes in upload order; the file names show the
        // screenshot is stored as JPEG.
        assertEquals(listOf("0_screenshot_0.jpg", "1_log.txt", "fields.json"), saved.list()!!.sorted())
        ImageIO.read(File(saved, "0_screenshot_0.jpg")).let { assertEquals(2000 to 666, it.width to it.height) }
        assertTrue(File(saved, "1_log.txt").readText().contains("before the report"))
        // The dialog's temporary copies in the cache all start with "feedback_", and none may be
        // left after a finished upload.
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("feedback_") })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.allNotifications.isEmpty())

        // With the app in the background, a failed run's result is a notification on its channel.
        shown.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Nothing answers on port 1, so the upload fails with a network error. Attempt 5 makes it
        // the last run, which fails and posts a notification instead of retrying.
        System.setProperty("metroapp.url.feedback", "http://127.0.0.1:1/")
        assertEquals(ListenableWorker.Result.failure(), runWorker(input(), attempt = 5))
        val posted = notifications.allNotifications.single()
        assertEquals("feedback_status", posted.channelId)
        assertEquals(app.getString(R.string.feedback_error_network), shadowOf(posted).contentText)
    }

    /**
     * When the feedback URL cannot be reached, the topic list falls back to the built-in topics,
     * and the server's topic is absent.
     */
    @Test fun withoutTheServerTheBuiltInTopicsAreOffered() {
        System.setProperty("metroapp.url.feedback", "http://127.0.0.1:1/")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { FeedbackDialog(onDismiss = {}) }
        compose.onNodeWithText(app.getString(R.string.select_topic)).performClick()
        compose.onNodeWithText(app.getString(R.string.topic_card_error)).assertExists()
        compose.onNodeWithText("Предложение").assertDoesNotExist()
    }

    /**
     * Sends uploads to the stub server and to a small local responder. Network errors, 429 and 502
     * give retry until attempt 5, which fails. The wrong-key and empty-topic cases fail at once.
     * Attachments are kept while a retry is pending and deleted once a run fails for good or
     * succeeds.
     */
    @Test fun uploadRetriesNetworkErrors429And502ButNot401Or422AndKeepsAttachmentsUntilTheLastRun() {
        val shot = attachment("feedback_screenshot_1_0.jpg")
        val log = attachment("feedback_log_1.txt")
        // With a key the stub server does not expect, the run fails outright and deletes both
        // attachments, just as a last run would.
        System.setProperty("stubserver.feedbackApiKey", "another-key")
        assertEquals(ListenableWorker.Result.failure(), runWorker(input(shots = listOf(shot), log = log)))
        assertFalse(File(shot).exists() || File(log).exists())
        System.clearProperty("stubserver.feedbackApiKey")
        // An empty topic also fails on the first run.
        assertEquals(ListenableWorker.Result.failure(), runWorker(input(topic = "")))

        // The handler reads `code` on each request, so changing it switches the responder's answer
        // between runs without a restart.
        var code = 429
        val responder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // -1 sends the status with no body.
            createContext("/") { ex -> ex.sendResponseHeaders(code, -1); ex.close() }
            start()
        }
        val retried = attachment("feedback_screenshot_2_0.jpg")
        try {
            System.setProperty("metroapp.url.feedback", "http://127.0.0.1:${responder.address.port}/")
            // A 429 gives retry, and the screenshot stays on disk for the next run.
            assertEquals(ListenableWorker.Result.retry(), runWorker(input(shots = listOf(retried))))
            assertTrue(File(retried).exists())
            code = 502
            // 502 gives retry at attempt 4 but failure at attempt 5, so attempt 5 is treated as
            // the last run.
            assertEquals(ListenableWorker.Result.retry(), runWorker(input(), attempt = 4))
            assertEquals(ListenableWorker.Result.failure(), runWorker(input(), attempt = 5))
        } finally {
            responder.stop(0)
        }
        System.setProperty("metroapp.url.feedback", "http://127.0.0.1:1/")
        // A network error on an early attempt gives retry, and nothing reaches the stub server's
        // folder.
        assertEquals(ListenableWorker.Result.retry(), runWorker(input()))
        assertTrue(storedFeedback().isEmpty())
        // Answered at last, the retried upload still carries its screenshot, and then deletes it.
        StubServer.urlProperties(server.port).forEach { (k, v) -> System.setProperty(k, v) }
        assertEquals(ListenableWorker.Result.success(), runWorker(input(shots = listOf(retried)), attempt = 2))
        // The kept screenshot arrives with the report and is deleted once the upload succeeds.
        assertTrue(File(storedFeedback().single(), "0_screenshot_0.jpg").exists() && !File(retried).exists())
    }
}
