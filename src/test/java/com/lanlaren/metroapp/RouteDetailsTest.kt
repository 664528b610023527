package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A found route's details: each segment's direction, wagons, durations, and the exits of its last station. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w360dp-h1600dp", application = Application::class)
class RouteDetailsTest {
    /**
     * Empty rule over the activity that show builds.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    private fun st(id: String, name: String, exit: String? = null, transferExit: String? = null) =
        Station(id = id, name = name, lineId = id.substringBefore('-'), exit = exit, transferExit = transferExit)

    @Test
    fun segmentsShowDirectionWagonsDurationsAndOpenTheLastStationsExits() {
        val lines = listOf(
            Line("1", "Кировско-Выборгская", "#D6083B", "#F0506E", "1-1", "Площадь Восстания", "1-4", "Технологический институт-1"),
            Line("2", "Московско-Петроградская", "#0078C9", "#4DA6E8", "2-1", "Горьковская", "2-4", "Технологический институт-2")
        )
        // 1-4 and 2-4 are the two sides of the transfer, and 1-4's transfer exit decides the first
        // segment's wagon.
        val route = listOf(
            st("1-1", "Площадь Восстания", exit = "5"), st("1-2", "Владимирская"), st("1-3", "Пушкинская"),
            st("1-4", "Технологический институт-1", exit = "3", transferExit = "1"),
            st("2-4", "Технологический институт-2"), st("2-3", "Сенная площадь", exit = "2")
        )
        // Keys are from|to station ids, with seconds per hop.
        var durations by mutableStateOf(emptyMap<String, Int>())
        // Headways of the two segments' last stations: 150 s and 180 s.
        val hints = mapOf("1-4" to StationHints(headwaySeconds = 150), "2-3" to StationHints(headwaySeconds = 180))
        var exitsOf: String? = null
        show {
            MaterialTheme {
                RouteDetailsFull(route, lines, hints, durations, 4000.dp, onOpenExits = { exitsOf = it }, onAddInfoClick = {})
            }
        }
        // The durations come after the route is drawn.
        durations = mapOf("1-1|1-2" to 165, "1-2|1-3" to 120, "1-3|1-4" to 150, "2-4|2-3" to 175)
        // Line 1 southward to its end B (the badge and the card name it); the transfer exit "1" is
        // wagon 1 heading south; 435 s with 2 stations between the ends.
        compose.onAllNodesWithText("Технологический институт-1").assertCountEquals(2)
        compose.onNodeWithText("Первый вагон").assertExists()
        // 150 s of headway shows as 2 min.
        compose.onNodeWithText("Интервал: 2 мин").assertExists()
        // 165 + 120 + 150 = 435 s shows as 7 min; 1-2 and 1-3 are the two stations between.
        compose.onNodeWithText("7 мин · 2 станции").assertExists()
        compose.onNodeWithContentDescription("Кировско-Выборгская").assertExists() // the line's station icon
        // Line 2 northward to Горьковская; exit "2" counted southward is wagon 4 heading north.
        compose.onNodeWithText("Горьковская").assertExists()
        compose.onNodeWithText("В конце поезда").assertExists()
        // 175 s shows as 3 min, with no station between 2-4 and 2-3.
        compose.onNodeWithText("3 мин · 0 станций").assertExists()
        // 180 s of headway shows as 3 min.
        compose.onNodeWithText("Интервал: 3 мин").assertExists()
        // Unfolding the first segment lists its stops.
        compose.onNodeWithText("Пушкинская").assertDoesNotExist()
        // The segment's summary is the click target that unfolds it.
        compose.onNodeWithText("7 мин · 2 станции").performClick()
        compose.onNodeWithText("Пушкинская").assertExists()
        // The exits button is scrolled into view before the tap.
        compose.onNodeWithText("Выходы и транспорт").performScrollTo().performClick()
        // The exits asked for are those of 2-3, the route's last station.
        assertEquals("2-3", exitsOf)
    }
}
