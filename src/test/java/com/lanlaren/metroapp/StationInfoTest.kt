/*
 * Renders StationAddInfoDialog and TrainSchedulePanel in a bare ComponentActivity under a plain
 * Application, so neither app startup nor TestApp is involved. The dialog and panel share one
 * boolean state: the dialog's schedule button sets it, the panel shows while it is true, and it
 * reports its closing through its own callback. The empty compose rule tests whatever content
 * show() sets on the Robolectric-built activity.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A station's add-info dialog with its open hours, and its train schedule panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w360dp-h800dp", application = Application::class)
class StationInfoTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        // Robolectric builds and resumes the activity, and its content is set directly instead of
        // through the compose rule.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    @Test
    fun addInfoDialogShowsOpenHoursAndOpensTheTrainSchedule() {
        val station = Station(id = "1-2", name = "Владимирская", lineId = "1", openHours = "05:36–00:40",
            addInfo = "Вестибюль закрыт до 10:00")
        // Six of eight times are given: first and last northbound on even and odd days, the first
        // southbound on even days and the last on odd days.
        val hints = StationHints(
            northName = "Площадь Восстания", southName = "Технологический институт-1",
            northFirstEven = "05:43", northFirstOdd = "05:44", northLastEven = "00:23", northLastOdd = "00:24",
            southFirstEven = "05:48", southLastOdd = "00:29"
        )
        var dismissed = 0
        show {
            MaterialTheme {
                // dialog is local to the composition, while visible is passed to the panel as a
                // MutableState that the panel reads.
                var dialog by remember { mutableStateOf(true) }
                val visible = remember { mutableStateOf(false) }
                if (dialog) StationAddInfoDialog(station, onDismiss = { dialog = false }, onShowSchedule = { visible.value = true })
                TrainSchedulePanel(station.name, hints, visible, onDismiss = { dismissed++ })
            }
        }
        compose.onNodeWithText("Вестибюль закрыт до 10:00").assertExists()
        compose.onNodeWithText("Часы работы").assertExists()
        compose.onNodeWithText("05:36–00:40").assertExists()
        compose.onNodeWithText("Расписание поездов").performClick()
        // Opening the schedule also closes the add-info dialog.
        compose.onNodeWithText("Вестибюль закрыт до 10:00").assertDoesNotExist()
        // First and last trains by direction, even days then odd days; unknown times show a dash.
        compose.onNodeWithText("В сторону Площадь Восстания").assertExists()
        compose.onNodeWithText("В сторону Технологический институт-1").assertExists()
        for (time in listOf("05:43", "05:44", "00:23", "00:24", "05:48", "00:29")) compose.onNodeWithText(time).assertExists()
        // Exactly two even-day labels, one per direction, show that the south direction gets its
        // section even with half its times missing.
        compose.onAllNodesWithText("Чётные дни").assertCountEquals(2)
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // Moving the clock 500 ms lets the panel finish closing before it is checked as gone, and
        // onDismiss must have fired exactly once.
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("В сторону Площадь Восстания").assertDoesNotExist()
        assertEquals(1, dismissed)
    }

    @Test
    fun scheduleWithoutTimesSaysSo() {
        show {
            MaterialTheme {
                // With a north name but no times, the panel shows the unavailable message instead
                // of any direction section.
                TrainSchedulePanel("Сенная площадь", StationHints(northName = "Горьковская"), remember { mutableStateOf(true) }, onDismiss = {})
            }
        }
        compose.onNodeWithText("Расписание недоступно").assertExists()
        compose.onNodeWithText("В сторону Горьковская").assertDoesNotExist()
    }
}
