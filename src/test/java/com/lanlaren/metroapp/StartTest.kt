/*
 * Runs the real launch path: MainActivity under MetroApp, the entry screen, and a guest skip to
 * the four bottom tabs. It also checks how startDestination chooses between "entry" and "main"
 * from the saved guest flag and the Auth user. The second test replaces the activity's content
 * with MainContent on a fresh NavHostController, so it can navigate routes such as main?tab=N and
 * a nested screen directly.
 */
package com.lanlaren.metroapp

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.lanlaren.metroapp.ui.theme.MetroAppTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 4: the app as Android starts it, MetroApp and MainActivity, and the rules of its start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h860dp-xhdpi")
class StartTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Bottom-tab labels in display order; tab() matches only the clickable node carrying a label.
     */
    private val tabs = listOf("Схема", "Карты", "Новости", "Настройки")
    private fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction())

    @Test
    fun opensOnTheEntryScreenAndSkipsAsGuestToTheFourTabs() {
        assertEquals(MetroApp::class.java, compose.activity.application.javaClass)
        compose.onNodeWithText("Регистрация").assertIsDisplayed()
        compose.onNodeWithText("Пропустить").performClick()
        compose.waitForIdle()
        tabs.forEach { tab(it).assertIsDisplayed() }
        tab("Схема").assertIsSelected()
        // Walks the tabs from last to first, so each click moves away from the tab that is
        // currently selected.
        for (name in tabs.reversed()) {
            tab(name).performClick()
            tab(name).assertIsSelected()
        }
        // Skipping as a guest persists the flag that startDestination reads.
        assertEquals(true, isGuestLoginSaved(compose.activity))
    }

    @Test
    fun startsOnMainForGuestOrSignedInUserAndOpensTheTabOfTheRoute() {
        val context = ApplicationProvider.getApplicationContext<MetroApp>()
        // With no guest flag and no signed-in user the app starts at entry, and either the saved
        // flag or a signed-in user gives main.
        assertEquals("entry", startDestination(context))
        saveGuestLogin(context)
        assertEquals("main", startDestination(context))
        clearGuestLogin(context)
        // The sign-in task is not awaited; the check below relies on currentUser being set when
        // startDestination runs.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@metroapp.example", "demo123")
        assertEquals("main", startDestination(context))

        // The activity's graph, started again for the signed-in user, on main?tab=N.
        lateinit var nav: NavHostController
        compose.activity.setContent {
            nav = rememberNavController()
            MetroAppTheme(ThemeMode.LIGHT) { MainContent(compose.activity, nav) }
        }
        compose.waitForIdle()
        tab("Схема").assertIsSelected()
        // tab=2 selects the third entry of tabs, the news tab.
        compose.runOnIdle { nav.navigate("main?tab=2") }
        tab("Новости").assertIsSelected()
        // A nested screen, and back leaves it.
        compose.runOnIdle { nav.navigate("about") }
        compose.waitForIdle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        // Back leaves the nested screen for the main route pattern, and its tab argument survives,
        // so news stays selected.
        assertEquals("main?tab={tab}", nav.currentDestination?.route)
        tab("Новости").assertIsSelected()
    }
}
