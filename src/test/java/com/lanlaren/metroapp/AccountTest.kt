/*
 * Drives MainActivity end to end under Robolectric in the ru locale on a phone-sized screen, so
 * the texts it checks are the Russian labels. Each test launches the activity through start, waits
 * for a screen by polling for one of its texts, then checks FirebaseAuth and Firestore.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Issue 5 from the started app: Yandex ID's redirect, as MainActivity receives it, and Google sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h860dp-xhdpi")
class AccountTest {
    /**
     * TestApp runs first (order 0), so its setup is in place before the compose rule and before
     * any activity starts.
     */
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * scenario stays null until start runs, hence the safe call.
     */
    @After fun close() { scenario?.close() }

    private fun start(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Builds the intent the browser delivers after Yandex ID. The token sits in the fragment,
     * which is where rememberYandexAuthLauncher looks for access_token.
     */
    private fun yandexRedirect(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("metroapp://yandex.auth#access_token=$token"))
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    /**
     * Each poll idles the main looper so posted callbacks and navigation run; the wait gives up
     * after 10 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun yandexRedirectSignsInSavesTheNameAndOpensTheMainScreen() {
        start(yandexRedirect("demo-yandex-token"))
        waitForText("Настройки")
        val user = auth.currentUser!!
        assertEquals("metro.demo@yandex.ru", user.email)
        val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid).get().result
        assertEquals("Иван", doc.getString("name"))
    }

    @Test
    fun yandexErrorReturnsToTheEntryScreenWithItsMessage() {
        // For this token the test expects sign-in to fail with a message containing 401, shown as
        // a toast, and expects the registration screen to return with no user signed in.
        start(yandexRedirect("expired"))
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"))
        waitForText("Регистрация")
        assertNull(auth.currentUser)
    }

    @Test
    fun googleButtonStartsGoogleSignInAndItsAccountSignsIn() {
        start()
        // Requiring a click action picks the button rather than other text with the same words;
        // performScrollTo brings it on screen first.
        compose.onNode(hasText("Войти через Google") and hasClickAction()).performScrollTo().performClick()
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // The button must have started Google's sign-in activity for a result; that same
            // intent is answered below.
            assertTrue(started.intent.component!!.className.endsWith("SignInHubActivity"))
            // Google's answer: the account with its id token (a JWT naming the Google user).
            val claims = Base64.encodeToString("""{"sub":"g-42","email":"rider@gmail.com"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
            // An account whose id token has three dot-separated parts with the encoded claims in
            // the middle, and an expiry far in the future.
            val account = GoogleSignInAccount.zaa("g-42", "h.$claims.s", "rider@gmail.com", "Rider", null, null, null, Long.MAX_VALUE / 1000, "g-42", emptySet<Any>())
            // Answers the request with the account under the googleSignInAccount extra.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
        waitForText("Настройки")
        assertEquals("rider@gmail.com", auth.currentUser!!.email)
    }
}
