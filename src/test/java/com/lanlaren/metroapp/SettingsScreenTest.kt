/*
 * Drives the real MainActivity in Russian on a fixed phone-sized screen, past the entry screen and
 * the tutorial into the settings tab. It then checks that toggles and choices land in the
 * "app_settings" shared preferences. TestApp runs as rule order 0 so that the stub server and
 * seeds exist before the activity starts.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Issue 12: the settings tab of the started app: theme, language, metro news
 * (the topic call itself goes to FCM, which can't be had here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h860dp-xhdpi")
class SettingsScreenTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter rather than a stored value because compose.activity exists only once the
     * rule has launched the activity.
     */
    private val prefs get() = compose.activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun openSettings(label: String = "Настройки") {
        compose.onNodeWithText("Пропустить").performClick()
        // The same skip label is pressed twice: the first press leaves the entry screen as a
        // guest, and the second dismisses the tutorial.
        compose.onNodeWithText("Пропустить").performClick() // the first launch's tutorial
        // Requiring a click action picks the clickable tab for the label, not another text node
        // that shows the same words.
        compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    @Test
    fun darkThemeAndMetroNewsAreKeptAndFollowed() {
        openSettings()
        compose.onNodeWithText("Новости метро").performScrollTo().performClick()
        // Compose settles the click first, then the main looper runs posted work before the
        // preference is read.
        compose.waitForIdle(); ShadowLooper.idleMainLooper()
        assertTrue(prefs.getBoolean("notif_metro", false))
        compose.onNodeWithText("Новости метро").performClick()
        compose.waitForIdle(); ShadowLooper.idleMainLooper()
        // The default is flipped to true, so this passes only if false was actually stored.
        assertFalse(prefs.getBoolean("notif_metro", true))

        compose.onNodeWithText("Тёмная").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, ThemeManager.themeMode.value)
        assertEquals("dark", prefs.getString("app_theme", null))
    }

    @Test
    fun englishIsSavedAndTheRecreatedActivitySpeaksIt() {
        openSettings()
        compose.onNodeWithText("EN").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("en", prefs.getString("app_language", null))
        // English labels on the clickable tabs show that the recreated activity took the saved
        // language.
        compose.onNode(hasText("Settings") and hasClickAction()).assertExists()
        compose.onNode(hasText("Map") and hasClickAction()).assertExists()
    }
}
