/*
 * Checks what the map screen draws from the example data and what a tapped station's card offers.
 * It then checks that two display settings take effect while the map is still open.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h800dp")
class MetroMapShowTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun seed() = seedExampleData()

    @Test fun showsTheSchemeAndATappedStationsCard() {
        // The activity is kept so the same preferences can be changed later in the test.
        val activity = launchMap(compose).get()
        listOf("Площадь Восстания", "Технологический институт-2", "Горьковская", "Площадь Александра Невского-1")
            .forEach { compose.onAllNodesWithText(it).assertCountEquals(1) }
        compose.onNodeWithText("Васильевский остров").assertExists()
        // Found by content description rather than by text; the restriction-badge setting below
        // removes it.
        compose.onAllNodesWithContentDescription("Московский вокзал").assertCountEquals(1)

        // An open station offers itself as the route's start or end
        compose.onNodeWithText("Владимирская").performClick()
        compose.onNodeWithText("Линия: Кировско-Выборгская").assertExists()
        compose.onNodeWithText("Отсюда").assertExists()
        // A closed one says so, with its note, and offers neither
        compose.onNodeWithText("Горьковская").performClick()
        compose.onNodeWithText("Станция закрыта").assertExists()
        compose.onAllNodesWithText("Отсюда").assertCountEquals(0)
        // After the note is tapped, its text is matched by two nodes.
        compose.onNodeWithText("Станция закрыта на ремонт", substring = true).performClick()
        compose.onAllNodesWithText("Станция закрыта на ремонт", substring = true).assertCountEquals(2)

        // Districts, line numbers and extra icons follow their settings while the map is open
        activity.getSharedPreferences("app_settings", 0).edit()
            .putBoolean("show_districts", false).putBoolean("show_restriction_badges", false).commit()
        compose.onAllNodesWithText("Васильевский остров").assertCountEquals(0)
        compose.onAllNodesWithContentDescription("Московский вокзал").assertCountEquals(0)
    }
}
