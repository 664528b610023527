/*
 * Robolectric tests of findRoutes on a six-station network built in the class. st gives each
 * station its line from the id's first letter and a transfer group for A1/B1 and A3/B3. durations
 * holds 100 s for every hop in both directions, and hints sets transfer seconds per station. find
 * resolves the ids and calls findRoutes, and the results are checked as id lists and total
 * seconds.
 */
package com.lanlaren.metroapp

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The route search's rules on a small network: line a A1-A2-A3 and line b B1-B2-B3, 100 s a hop
 * either way, transfers A1/B1 and A3/B3.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteSearchTest {
    /**
     * Stations missing from the map get a null transfer group.
     */
    private fun st(id: String, closed: Boolean = false) =
        Station(id = id, name = "Station $id", lineId = id.take(1), transferGroupId = mapOf("A1" to "t1", "B1" to "t1", "A3" to "t3", "B3" to "t3")[id], isClosed = closed)
    private val stations = listOf("A1", "A2", "A3", "B1", "B2", "B3").map { st(it) }
    /**
     * Keys are from|to, so each hop is listed both ways.
     */
    private val durations = listOf("A1" to "A2", "A2" to "A3", "B1" to "B2", "B2" to "B3")
        .flatMap { (a, b) -> listOf("$a|$b" to 100, "$b|$a" to 100) }.toMap()
    private fun hints(vararg t: Pair<String, Int>) = t.associate { (id, s) -> id to StationHints(transferSeconds = s) }
    /**
     * Default hints: 300 s to transfer at A1, 50 s at A3.
     */
    private fun find(from: String, to: String, list: List<Station> = stations, h: Map<String, StationHints> = hints("A1" to 300, "A3" to 50)) =
        findRoutes(list, durations, h, list.first { it.id == from }, list.first { it.id == to })
    private fun ids(r: RouteResult) = r.stations.map { it.id }

    @Test fun transfersCostTheirStationsTimeAndTheFastestComesFirst() {
        val routes = find("A2", "B2")
        // 100 + 50 + 100 = 250 s through A3.
        assertEquals(listOf("A2", "A3", "B3", "B2"), ids(routes[0]))
        assertEquals(250, routes[0].totalSeconds) // B3 has no hint: its partner A3's 50 s
        assertEquals(listOf("A2", "A1", "B1", "B2"), ids(routes[1]))
        // 100 + 300 + 100 = 500 s through A1.
        assertEquals(500, routes[1].totalSeconds)
        // One transfer on each.
        assertEquals(listOf(1, 1), routes.map { computeTransfersCount(it.stations) })
        // Without any hint a transfer takes the default time
        assertEquals(200 + DEFAULT_TRANSFER_SECONDS, find("A2", "B2", h = emptyMap())[0].totalSeconds)
    }

    @Test fun closedStationIsNeitherPassedNorReached() {
        // A3 closed; every other station unchanged.
        val list = stations.map { if (it.id == "A3") st("A3", closed = true) else it }
        val routes = find("A2", "B2", list)
        // Only the way through A1 remains.
        assertEquals(listOf(listOf("A2", "A1", "B1", "B2")), routes.map(::ids))
        // A closed station cannot be the target either.
        assertTrue(find("A2", "A3", list).isEmpty())
    }

    @Test fun equalTimesPutFewerTransfersFirst() {
        // Both ways take 200 s: along line b, or over line a with two free transfers
        val routes = find("B1", "B3", stations.reversed(), hints("A1" to 0, "A3" to 0))
        // No transfers comes before two, and the reversed station list does not change that order.
        assertEquals(listOf(listOf("B1", "B2", "B3"), listOf("B1", "A1", "A2", "A3", "B3")), routes.map(::ids))
        assertEquals(listOf(200, 200), routes.map { it.totalSeconds })
    }

    @Test fun sameStationTwiceOrUnknownNameGivesNoRoute() {
        // The same station as both ends.
        assertTrue(find("A1", "A1").isEmpty())
        assertNull(stationByName(stations, "Нет такой"))
        // A blank name matches nothing.
        assertNull(stationByName(stations, "  "))
        // Matching ignores case and surrounding spaces.
        assertEquals("A2", stationByName(stations, " station a2 ")?.id)
    }
}
