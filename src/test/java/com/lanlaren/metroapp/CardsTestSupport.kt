package com.lanlaren.metroapp

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/** What the cards tests share: a signed-in user, their cards, the stub server, a screen in an activity. */
object CardsTestSupport {
    val root = File(System.getProperty("metroapp.root"))

    fun signIn(email: String = "cards@metroapp.example"): String {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        NfcReaderWithKeys.clearState()
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user!!.uid
    }

    fun cards(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).collection("cards")

    /** Starts the stub server and points the app (and the process-wide Podorozhnik client) at it. */
    fun startServer(server: StubServer): Int {
        val port = server.start(0, File(root, "stubs/data"))
        StubServer.urlProperties(port).forEach { (k, v) -> System.setProperty(k, v) }
        // The shared client keeps the URL it was built with; earlier tests may have built it.
        val lazy = PodorozhnikLkpClient::class.java.getDeclaredField("shared\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, PodorozhnikLkpClient())
        return port
    }

    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    fun show(content: @Composable () -> Unit): Activity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().apply {
            setContent { MaterialTheme { content() } }
        }

    /**
     * Ends the activities shown, so no screen keeps running into the next test, and runs what their
     * disposal posted: Robolectric drops the main looper's queue between tests, and a dropped post of
     * Compose's process-wide AndroidUiDispatcher leaves it waiting for good (no later test gets idle).
     */
    fun closeScreens() {
        shown.forEach { it.pause().stop().destroy() }
        shown.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
