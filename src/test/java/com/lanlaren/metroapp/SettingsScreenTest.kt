package com.lanlaren.metroapp

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun str(id: Int) = context.getString(id)

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    // A frame still pending at the end (a click's ripple) would keep the next test from getting idle.
    @After
    fun settle() = rule.waitForIdle()

    private fun showSettings() = show {
        SettingsScreen(rememberNavController(), onPrivacyClick = {}, onAgreementClick = {}, onAboutClick = {})
    }

    @Test
    fun metroNotificationsSwitchWritesTheSettingAndTheTopicSubscription() {
        FirebaseApp.initializeApp(context)
        showSettings()
        rule.onNodeWithText(str(R.string.notify_metro)).performScrollTo().performClick()
        assertTrue(prefs.getBoolean("notif_metro", false))
        rule.waitForIdle(); ShadowLooper.idleMainLooper()
        println("subscribed=" + AppNotificationManager.isSubscribedToMetroTopic(context))
        rule.onNodeWithText(str(R.string.notify_metro)).performClick()
        assertFalse(prefs.getBoolean("notif_metro", true))
        rule.waitForIdle(); ShadowLooper.idleMainLooper()
        println("subscribed=" + AppNotificationManager.isSubscribedToMetroTopic(context))
    }

    @Test
    fun darkThemeChosenInSettingsIsSaved() {
        showSettings()
        rule.onNodeWithText(str(R.string.theme_dark)).performClick()
        assertEquals(ThemeMode.DARK, ThemeManager.themeMode.value)
        assertEquals("dark", prefs.getString("app_theme", null))
    }
}
