/*
 * Opens a station's exits sheet through `openExitsSheetFor`, wired to the same state holders the
 * sheet reads. It then checks the sheet's text for one station with exits and one without. The
 * exit data comes through `MetroRepository` from a Firestore seeded by file before each test.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The exits sheet of a station, loaded through MetroRepository from the example data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w360dp-h800dp", application = Application::class)
class ExitsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sets the seed path before `resetForTests`, so the Firestore instance after the reset is the
     * one the path applies to.
     */
    @Before fun seed() {
        System.setProperty(FirebaseFirestore.SEED_PROPERTY, File(System.getProperty("metroapp.root"), "stubs/data/firestore.json").path)
        FirebaseFirestore.resetForTests()
    }

    /**
     * Builds an activity with a button and the sheet. Clicking the button makes
     * `openExitsSheetFor` load the station's exits and set the sheet's station, and the sheet
     * shows them. The click runs only after `setContent`.
     */
    private fun showSheetOpenedFor(stationId: String) {
        val repo = MetroRepository(ApplicationProvider.getApplicationContext())
        // Gives the sheet a name for each station id; both ids the tests open are listed.
        val stations = listOf(Station(id = "3-1", name = "Василеостровская"), Station(id = "1-2", name = "Владимирская"))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme {
                // Remembered, so the values set by the button survive the recomposition that shows
                // the sheet.
                val exitsMap = remember { mutableStateOf(emptyMap<String, List<ExitInfo>>()) }
                val sheetStationId = remember { mutableStateOf("") }
                val sheetLoading = remember { mutableStateOf(false) }
                Button(onClick = { openExitsSheetFor(repo, exitsMap, sheetStationId, sheetLoading, stationId) }) { Text("exits") }
                ExitsSheet(sheetStationId, sheetLoading, exitsMap, stations)
            }
        }
        // The sheet opens only through this click, the same way it would from the button's
        // handler.
        compose.onNodeWithText("exits").performClick()
    }

    @Test
    fun exitsShowTheirStreetsAndTransport() {
        // Station "3-1" has exits in the seed data. The streets and each kind of transport must
        // show on their own lines.
        showSheetOpenedFor("3-1")
        compose.onNodeWithText("Выходы и транспорт").assertExists()
        compose.onNodeWithText("Василеостровская").assertExists()
        compose.onNodeWithText("6-я и 7-я линии В.О.").assertExists()
        compose.onNodeWithText("Автобусы: 6, 7, 128").assertExists()
        compose.onNodeWithText("Троллейбусы: 10, 11").assertExists()
        compose.onNodeWithText("Трамваи: 6, 40").assertExists()
    }

    @Test
    fun aStationWithoutExitsSaysSo() {
        // Station "1-2" still gets its name in the sheet, followed by the message for a station
        // without exit data.
        showSheetOpenedFor("1-2")
        compose.onNodeWithText("Владимирская").assertExists()
        compose.onNodeWithText("Информация о выходах недоступна").assertExists()
    }
}
