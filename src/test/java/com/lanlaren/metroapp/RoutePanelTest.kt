/*
 * Robolectric Compose test of the route panel on the map, over the data seedExampleData writes
 * before each test. launchMap opens the map under the compose rule. pick taps a station's first
 * node and then the «Отсюда» or «Сюда» button, which fills the origin or the destination. The
 * tests go through route cards, switching between variants, the details, the report dialog, and
 * cases with no route.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h800dp")
class RoutePanelTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Fresh example data before each test.
     */
    @Before fun seed() = seedExampleData()

    private fun pick(station: String, button: String) {
        // [0]: a station's name may appear on more than one node.
        compose.onAllNodesWithText(station)[0].performClick()
        compose.onNodeWithText(button).performClick()
    }

    @Test fun showsTheFastestRouteItsVariantsDetailsAndReport() {
        launchMap(compose)
        pick("Пушкинская", "Отсюда")
        pick("Маяковская", "Сюда")
        // 130 + 175 s to Площадь Восстания, 180 s transfer: 8 min with one transfer; the other way 14 min, two
        compose.onNodeWithText("8 мин").assertExists()
        compose.onNodeWithText(" - ", substring = true).assertExists() // the time range
        // Choosing the 14-minute variant with two transfers makes it the route shown.
        compose.onNodeWithText("14 мин · 2").performClick()
        compose.onNodeWithText("14 мин").assertExists()
        // And back to the fastest.
        compose.onNodeWithText("8 мин · 1").performClick()
        // A field tapped opens the lists over the route; «Готово» brings the route back.
        compose.onAllNodesWithText("Откуда")[0].performClick()
        compose.onNodeWithText("Готово").performClick()

        compose.onNodeWithText("Подробнее").performClick()
        // The details name the one transfer.
        compose.onNodeWithText(" · 1 пересадка").assertExists()
        compose.onNodeWithText("Отчёт").performClick()
        compose.onNodeWithText("Описание").assertExists() // the feedback dialog
    }

    @Test fun sameStationTwiceOrAnUnknownNameGivesNoRoute_closeClearsIt() {
        launchMap(compose)
        pick("Маяковская", "Отсюда")
        pick("Маяковская", "Сюда")
        // After Маяковская is chosen as both ends, the origin field no longer holds it.
        compose.onAllNodes(hasText("Откуда") and hasText("Маяковская")).assertCountEquals(0)
        // No route, so no details button.
        compose.onAllNodesWithText("Подробнее").assertCountEquals(0)

        pick("Сенная площадь", "Отсюда")
        // A valid origin brings a route back.
        compose.onNodeWithText("Подробнее").assertExists()
        compose.onAllNodesWithText("Куда")[0].performClick()
        // Appended to the destination's name, which then matches no station.
        compose.routeField("Куда").performTextInput(" нет такой")
        compose.onNodeWithText("Готово").performClick()
        compose.onAllNodesWithText("Подробнее").assertCountEquals(0)

        // The second clear button, the destination's.
        compose.onAllNodesWithText("✕")[1].performClick()
        // The mistyped destination is gone.
        compose.onAllNodes(hasText("Куда") and hasText("Маяковская нет такой")).assertCountEquals(0)
    }
}
