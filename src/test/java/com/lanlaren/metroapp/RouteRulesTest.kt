/*
 * Robolectric tests of pure route rules: which line end a train heads for, north or south travel,
 * which wagons suit an exit, and the words for wagon positions. line1 has its end A at the low
 * place number and line5 at the high one, so the direction results cover both layouts. Exit
 * positions run over five wagons counted southward, while the preferred-wagon results are 0-based
 * indices.
 */
package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The direction and best-wagon rules the route details rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru", application = Application::class)
class RouteRulesTest {
    /**
     * Empty rule, used only by the wording test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    /**
     * End A 1-1, end B 1-4: numbers rise toward B.
     */
    private val line1 = Line("1", "Кировско-Выборгская", endAId = "1-1", endAName = "Площадь Восстания",
        endBId = "1-4", endBName = "Технологический институт-1")
    // A line whose end A has the higher place number.
    private val line5 = Line("5", "Пятая", endAId = "5-9", endAName = "Север", endBId = "5-1", endBName = "Юг")
    private val lines = mapOf("1" to line1, "5" to line5)

    @Test
    fun directionIsTheEndOfTheLineTheTrainHeadsFor() {
        // 1-1 to 1-3 rises toward 1-4, which is end B.
        assertEquals(DirectionResult("B", "Технологический институт-1"), computeDirection("1-1", "1-3", lines))
        assertEquals(DirectionResult("A", "Площадь Восстания"), computeDirection("1-3", "1-2", lines))
        // On line5, rising numbers head for end A, 5-9.
        assertEquals(DirectionResult("A", "Север"), computeDirection("5-2", "5-4", lines))
        // Same station, different lines, or an unknown line: null.
        assertNull(computeDirection("1-2", "1-2", lines))
        assertNull(computeDirection("1-2", "2-3", lines))
        assertNull(computeDirection("7-1", "7-2", lines))
        // A rising place number is south and a falling one is north; an id that does not parse
        // counts as north.
        assertEquals(TravelDirection.SOUTH, determineTravelDirection("1-1", "1-3"))
        assertEquals(TravelDirection.NORTH, determineTravelDirection("1-3", "1-1"))
        assertEquals(TravelDirection.NORTH, determineTravelDirection("x", "1-1"))
    }

    @Test
    fun exitPositionsAreCountedForTrainsHeadingSouth() {
        // Spaces are trimmed and commas split; south keeps the numbers.
        assertEquals(listOf(1, 3), parseExitPositionsRobust(" 1, 3 ", TravelDirection.SOUTH))
        // North mirrors them: 1 becomes 5, and 3 stays 3.
        assertEquals(listOf(5, 3), parseExitPositionsRobust("1;3", TravelDirection.NORTH))
        // An en dash gives the range 2 to 4 in rising order, whichever end comes first.
        assertEquals(listOf(2, 3, 4), parseExitPositionsRobust("4 – 2", TravelDirection.SOUTH))
        // Letters before a number leave no position here.
        assertEquals(emptyList<Int>(), parseExitPositionsRobust("P1", TravelDirection.SOUTH))
        assertEquals(emptyList<Int>(), parseExitPositionsRobust(null, TravelDirection.SOUTH))
        // P and п prefixes give 0-based indices: P1 is 0, п5 is 4.
        assertEquals(listOf(0, 4), parseSpecPreferredIndices0based("P1 п5", isSouth = true))
        // Heading north, П1 is mirrored to the last index, 4.
        assertEquals(listOf(4), parseSpecPreferredIndices0based("П1", isSouth = false))
        // Heading north, *2* is index 1, not mirrored.
        assertEquals(listOf(1), parseSpecPreferredIndices0based("*2*", isSouth = false))
        // *9* lies past the fifth wagon, so nothing is returned.
        assertEquals(emptyList<Int>(), parseSpecPreferredIndices0based("*9* выход", isSouth = true))
    }

    @Test
    fun preferredWagonsComeFromTheExitThenTheHintsThenTheLine() {
        val hints = mapOf("1-3" to StationHints(preferredWagons = listOf(3, 7, 3)))
        // Exit 1 is counted southward and mirrored for the northward ride from 1-4 to 1-3: index
        // 4.
        assertEquals(listOf(4), computePreferredWagons("1-4", "1-3", "1", lines, hints))
        // p2 in the exit text gives index 1.
        assertEquals(listOf(1), computePreferredWagons("1-1", "1-3", "p2 у лестницы", lines, hints))
        // No number in the exit, so 1-3's hints [3, 7, 3] are used and give [3].
        assertEquals(listOf(3), computePreferredWagons("1-1", "1-3", "выход к вокзалу", lines, hints))
        // No exit and no hint for 1-4: all five in order.
        assertEquals(listOf(0, 1, 2, 3, 4), computePreferredWagons("1-2", "1-4", null, lines, hints))
        // No exit and no hint for 1-2: the middle first, then outward, 2, 1, 3, 0, 4.
        assertEquals(listOf(2, 1, 3, 0, 4), computePreferredWagons("1-4", "1-2", null, lines, hints))
    }

    @Test
    fun wagonPositionsInWords() {
        // Positions run 1 to 5; [0, 6] lies outside them and gives an empty string.
        val cases = listOf(
            listOf(1) to "Первый вагон", listOf(5, 1) to "Первый или последний вагон",
            listOf(2) to "В начале поезда", listOf(1, 2) to "Начало поезда", listOf(3) to "Центр поезда",
            listOf(2, 3) to "Начало и центр поезда", listOf(1, 3) to "Начало или центр поезда",
            listOf(2, 5) to "Начало или конец поезда", listOf(3, 4, 5) to "Центр и конец поезда",
            listOf(1, 3, 5) to "Несколько зон поезда", listOf(1, 2, 3, 4, 5) to "Любой вагон", listOf(0, 6) to ""
        )
        show {
            // Called inside the composition; all twelve results are joined with | into one Text,
            // so a single exact match checks them in order.
            Text(cases.map { wagonsToTextFromPositions(it.first) }.joinToString("|"))
        }
        compose.onNodeWithText(cases.joinToString("|") { it.second }).assertExists()
    }
}
