/*
 * Robolectric Compose tests of the five-digit cards passcode, driven through the on-screen keypad.
 * show composes any content in a bare ComponentActivity, showSettings puts up SettingsScreen, and
 * type taps one key per digit, so each test enters codes as a user would. State is checked through
 * Passcode and the app_settings preferences. The last test runs the whole app to see the lock come
 * back after the screen turns off.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cards passcode: created twice in the settings, asked for by the lock, changed, switched off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PasscodeTest {
    /**
     * Empty rule: each test builds its own activity through show or ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Resource strings, so the checks follow the locale in use.
     */
    private fun str(id: Int) = context.getString(id)

    /**
     * Each digit must match exactly one node's text; a second node with the same digit makes the
     * lookup fail, hence the stricter matcher in the last test.
     */
    private fun type(code: String) = code.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /**
     * setup() takes the activity to resumed before setContent.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    // A frame still pending at the end (a click's ripple) would keep the next test from getting idle.
    @After
    fun settle() = rule.waitForIdle()

    private fun showSettings() = show {
        // No-op callbacks: only the passcode rows are used.
        SettingsScreen(rememberNavController(), onPrivacyClick = {}, onAgreementClick = {}, onAboutClick = {})
    }

    @Test
    fun passcodeSetInSettingsLocksUntilTheRightCodeIsTyped() {
        showSettings()
        // The switch row may lie below the fold, so it is scrolled to first.
        rule.onNodeWithText(str(R.string.use_passcode)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.create_passcode)).assertExists()
        // Five digits move the screen from create to repeat.
        type("24680")
        rule.onNodeWithText(str(R.string.repeat_passcode)).assertExists()
        type("24680")
        assertTrue(Passcode.isEnabled(context))
        // The flag also lands in app_settings under use_pin.
        assertTrue(context.getSharedPreferences("app_settings", 0).getBoolean("use_pin", false))
    }

    @Test
    fun lockSaysWrongCodeAndOpensOnlyForTheStoredOne() {
        // Stored straight through Passcode, with no screen involved.
        Passcode.enable(context, "13579")
        var unlocked = 0
        show { LockScreen(onUnlocked = { unlocked++ }) }
        rule.onNodeWithText(str(R.string.lock_body)).assertExists()
        // One digit off.
        type("13578")
        rule.onNodeWithText(str(R.string.wrong_passcode)).assertExists()
        // Lets any pending unlock run before checking that none happened.
        rule.waitForIdle()
        assertEquals(0, unlocked)
        type("13579")
        // The unlock may come a little later, so it is waited for.
        rule.waitUntil(2_000) { unlocked == 1 }
    }

    @Test
    fun mismatchedRepeatStoresNothingAndStartsOver() {
        showSettings()
        rule.onNodeWithText(str(R.string.use_passcode)).performScrollTo().performClick()
        type("11111")
        type("22222")
        // The mismatch is reported and the flow returns to create.
        rule.onNodeWithText(str(R.string.dont_match_passcode)).assertExists()
        rule.onNodeWithText(str(R.string.create_passcode)).assertExists()
        assertFalse(Passcode.isEnabled(context))
        // Four digits are not a passcode: nothing moves on until the fifth.
        type("3333")
        rule.onNodeWithText(str(R.string.create_passcode)).assertExists()
    }

    @Test
    fun changeAndSwitchOffAskForTheCurrentCode() {
        Passcode.enable(context, "12345")
        showSettings()
        // Changing starts by asking for the current code.
        rule.onNodeWithText(str(R.string.change_passcode)).performScrollTo().performClick()
        type("54321")
        rule.onNodeWithText(str(R.string.wrong_passcode)).assertExists()
        // The current code, then the new one twice.
        type("12345")
        type("67890")
        type("67890")
        assertTrue(Passcode.matches(context, "67890"))
        // Only the new code matches now.
        assertFalse(Passcode.matches(context, "12345"))

        rule.onNodeWithText(str(R.string.use_passcode)).performScrollTo().performClick()
        // Switching off asks for the code as confirmation.
        rule.onNodeWithText(str(R.string.confirm_disable_passcode)).assertExists()
        type("12345")
        // The old code no longer counts, so the passcode stays on.
        assertTrue(Passcode.isEnabled(context))
        type("67890")
        // The current code switches it off.
        assertFalse(Passcode.isEnabled(context))
    }

    /**
     * The whole app under MetroApp, with Russian resources.
     */
    @Test @Config(application = MetroApp::class, qualifiers = "ru-w400dp-h860dp-xhdpi")
    fun cardsOpenedOnceASessionLockAgainWhenTheScreenTurnsOff() {
        // Stub server for the app's requests, stopped at the end.
        TestApp.start()
        TestApp.startLikeAndroid(context)
        Passcode.enable(context, "13579")
        saveGuestLogin(context)
        // use closes the scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use { main ->
            rule.onNodeWithText("Пропустить").performClick() // the first launch's tutorial
            // «Карты» opens the cards, which show the lock first.
            rule.onNodeWithText("Карты").performClick()
            "13579".forEach { rule.onNode(hasText(it.toString()) and hasClickAction()).performClick() } // the map has its own numbers
            // The lock text goes once the right code is accepted.
            rule.waitUntil(2_000) { rule.onAllNodesWithText(str(R.string.lock_body)).fetchSemanticsNodes().isEmpty() }
            // Away and back (home): the session's unlock stays.
            main.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText(str(R.string.lock_body)).assertDoesNotExist()
            // The screen turns off while the app is in front: back on, the cards ask again.
            context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            // Back in front after the broadcast, the lock is up again.
            main.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText(str(R.string.lock_body)).assertExists()
        }
        // Runs after the activity is closed.
        TestApp.stop()
    }
}
