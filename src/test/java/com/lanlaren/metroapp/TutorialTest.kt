package com.lanlaren.metroapp

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h800dp")
class TutorialTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun step(n: Int) = compose.onNodeWithText("Шаг $n из 8").assertExists()

    @Test fun firstLaunchWalksTheEightStepsAndNeverStartsAgain() {
        seedExampleData(firstLaunch = true)
        val tutorial = TutorialState()
        val map = launchMap(compose, tutorial)
        step(1)
        compose.onNodeWithText("Пушкинская").performClick()
        step(2)
        compose.onNodeWithText("Отсюда").performClick()
        step(3)
        assertEquals(TutorialTarget.ROUTE_FIELD_TO, tutorial.currentTarget)
        compose.onAllNodesWithText("Куда")[0].performClick()
        compose.routeField("Куда").assertTextContains("Спортивная") // the tutorial's example
        compose.routeField("Куда").performTextReplacement("Маяковская")
        step(4)
        compose.onAllNodesWithText("Маяковская").onLast().performClick() // the suggestion
        compose.onNodeWithText("Подробнее").performClick()
        compose.onAllNodesWithText("Шаг 4 из 8").assertCountEquals(0) // hidden over the details
        compose.onNodeWithText("Назад").performClick()
        step(5)
        compose.onAllNodesWithText("✕").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        step(6)
        tutorial.onNavCardsTapped() // MainScreen's nav bar
        step(7)
        compose.onNodeWithText("Далее").performClick()
        step(8)
        assertTrue(tutorial.onNavNewsTapped())
        assertFalse(tutorial.isActive)

        map.pause().stop().destroy()
        val again = TutorialState()
        launchMap(compose, again)
        assertFalse(again.isActive)
    }

    @Test fun stepsMoveOnlyOnTheirOwnEventsAndSkipEndsIt() {
        val t = TutorialState()
        t.onStationSelected()
        assertNull(t.currentDisplayIndex) // nothing before start
        t.start()
        t.onDirectionChosen(null); t.onBothRoutePointsSet(); t.onNavCardsTapped()
        assertEquals(1, t.currentDisplayIndex) // out of order: ignored
        t.onStationSelected()
        t.onDirectionChosen(null) // both fields already set: straight to the route
        assertEquals(4, t.currentDisplayIndex)
        t.onDetailsOpened()
        assertFalse(t.visible)
        t.onDetailsVisibilityChanged(isDetailsExpanded = false, hasRoute = false) // nothing to close
        assertEquals(6, t.currentDisplayIndex)
        assertFalse(t.onNavNewsTapped())
        t.skip()
        assertFalse(t.isActive)
    }
}
