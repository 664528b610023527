/*
 * Robolectric tests of the eight-step tutorial, driven through the Russian UI. The first test
 * builds a layout as MainScreen builds it: the map and cards tabs, the nav bar and
 * TutorialOverlay, all sharing one TutorialState. It then clicks through every step, and `step`
 * checks each one's label and that its target has a non-empty highlighted rect. The example data
 * must be seeded before `launchTabs`. The second test calls TutorialState's event methods
 * directly, with no UI.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextContains
import androidx.navigation.NavHostController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The "ru" qualifier makes resources resolve to the Russian texts the tests search for. The fixed
 * 400×800 dp screen gives the targets real, non-empty bounds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h800dp")
class TutorialTest {
    /**
     * An empty rule starts no activity of its own; each test builds a ComponentActivity with
     * Robolectric and sets its content, and the rule then finds that content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One state is shared by every composable in `launchTabs` and by `step`; laid-out targets
     * record their rects in its `bounds`.
     */
    private val tutorial = TutorialState()

    /** Step [n] shows, with its target laid out: the rect the overlay cuts out and rings. */
    private fun step(n: Int) {
        compose.onNodeWithText("Шаг $n из 8").assertExists()
        // Null when no target is current or the current target has not reported bounds yet.
        val hole = tutorial.currentTarget?.let { tutorial.bounds[it] }
        assertTrue("step $n highlights nothing", hole != null && !hole.isEmpty)
    }

    /** The map and cards tabs over MainScreen's nav bar, under the overlay, joined by [tutorial] as MainScreen joins them. */
    private fun launchTabs(): ActivityController<ComponentActivity> {
        // `setup()` takes the activity through create, start and resume, so the content set next
        // is composed.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent {
            MaterialTheme {
                // 0 shows the map and 1 the cards; the nav bar's callback writes the tapped index
                // here.
                var tab by remember { mutableIntStateOf(0) }
                Box {
                    Column {
                        Box(Modifier.weight(1f)) {
                            if (tab == 0) MetroMapScreen(MetroRepository(activity), NavHostController(activity), tutorial)
                            if (tab == 1) TransportCardsScreen(remember { TransportCardsViewModel() }, {}, {}, tutorial)
                        }
                        NavigationBar { MainScreenNavBarContent(tutorial, tab, Color.Black, 0, { tab = it }, {}) }
                    }
                    // Placed last in the Box so it is drawn over both the tabs and the nav bar.
                    TutorialOverlay(tutorial, 0f, 0f)
                }
            }
        }
        // Polls until the map shows a station name, and fails after 10 s; without it, step 1 could
        // be checked before the map is on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Пушкинская")).fetchSemanticsNodes().isNotEmpty() }
        return controller
    }

    @Test fun firstLaunchWalksTheEightStepsEachHighlightedAndNeverStartsAgain() {
        seedExampleData(firstLaunch = true)
        val tabs = launchTabs()
        step(1)
        // The ringed station is the tutorial's own, «Спортивная» (1-09): its dot, left of its name.
        val ring = tutorial.bounds.getValue(TutorialTarget.STATION_HINT)
        val name = compose.onNodeWithText("Спортивная").fetchSemanticsNode().boundsInRoot
        // The rings' vertical centres may differ by at most 2 px; together with the next check,
        // this puts the ring on the dot just left of the name.
        assertEquals(name.center.y, ring.center.y, 2f)
        assertTrue(ring.right <= name.left)
        compose.onNodeWithText("Пушкинская").performClick()
        step(2)
        compose.onNodeWithText("Отсюда").performClick()
        step(3)
        assertEquals(TutorialTarget.ROUTE_FIELD_TO, tutorial.currentTarget)
        compose.onAllNodesWithText("Куда")[0].performClick()
        compose.routeField("Куда").assertTextContains("Спортивная") // the tutorial's example, a route at once
        compose.onAllNodesWithText("Спортивная").onLast().performClick() // the suggestion
        step(4)
        compose.onNodeWithText("Подробнее").performClick()
        compose.onAllNodesWithText("Шаг 4 из 8").assertCountEquals(0) // hidden over the details
        compose.onNodeWithText("Назад").performClick()
        step(5)
        // Several "✕" nodes can be on screen; this clicks the last one in the fetched list.
        compose.onAllNodesWithText("✕").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        step(6)
        // `hasClickAction` picks the nav bar item out of any other node that also shows "Карты".
        compose.onNode(hasText("Карты") and hasClickAction()).performClick()
        step(7) // a guest: the sign-in prompt stands where the card's balance goes
        compose.onNodeWithText("Далее").performClick()
        step(8)
        compose.onNode(hasText("Новости") and hasClickAction()).performClick()
        assertFalse(tutorial.isActive)

        // The first activity is destroyed and a fresh TutorialState is used. The tutorial staying
        // inactive shows that the finished flag outlives the state object.
        tabs.pause().stop().destroy()
        val again = TutorialState()
        launchMap(compose, again)
        assertFalse(again.isActive)
    }

    /**
     * `currentDisplayIndex` is the 1-based step shown, and null while the tutorial is inactive;
     * every check below reads it or `visible` and `isActive`.
     */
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
