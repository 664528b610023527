package com.lanlaren.metroapp

import java.util.PriorityQueue

/** At most this many route variants are offered. */
const val MAX_ROUTE_VARIANTS = 3

/** Walking time of a transfer whose station has no `transferSeconds` hint. */
const val DEFAULT_TRANSFER_SECONDS = 180

/**
 * The fastest routes from [from] to [to], fastest first, at most [maxVariants], each passing a
 * station at most once. A ride between neighbouring stations takes its segment's time
 * ([durations], keyed "fromId|toId"); a transfer between stations of one transfer group takes the
 * left station's `transferSeconds`, else the other's, else [DEFAULT_TRANSFER_SECONDS]. Closed
 * stations are left out of the network, so no route passes through, starts or ends at one. Routes
 * of equal time put the one with fewer transfers first. The same station twice gives no route.
 */
fun findRoutes(
    stations: List<Station>,
    durations: Map<String, Int>,
    stationHints: Map<String, StationHints>,
    from: Station,
    to: Station,
    maxVariants: Int = MAX_ROUTE_VARIANTS,
): List<RouteResult> {
    if (from.id == to.id) return emptyList()
    val open = stations.filter { !it.isClosed }.associateBy { it.id }
    if (from.id !in open || to.id !in open) return emptyList()

    val edges = HashMap<String, MutableList<Pair<String, Int>>>()
    for ((key, seconds) in durations) {
        val a = key.substringBefore('|')
        val b = key.substringAfter('|')
        if (a in open && b in open) edges.getOrPut(a) { mutableListOf() } += b to seconds
    }
    open.values.filter { it.transferGroupId != null }.groupBy { it.transferGroupId }.values.forEach { group ->
        for (a in group) for (b in group) if (a.id != b.id) {
            val seconds = stationHints[a.id]?.transferSeconds ?: stationHints[b.id]?.transferSeconds ?: DEFAULT_TRANSFER_SECONDS
            edges.getOrPut(a.id) { mutableListOf() } += b.id to seconds
        }
    }

    fun cost(path: List<String>): Int = path.zipWithNext().sumOf { (a, b) -> edges[a].orEmpty().first { it.first == b }.second }
    fun transfers(path: List<String>): Int = computeTransfersCount(path.map { open.getValue(it) })
    val order = compareBy<List<String>>({ cost(it) }, { transfers(it) }, { it.joinToString("/") })

    // Dijkstra over (time, transfers), leaving out the given stations and station pairs.
    fun shortest(start: String, banned: Set<String>, bannedEdges: Set<Pair<String, String>>): List<String>? {
        val best = HashMap<String, Pair<Int, Int>>()
        val prev = HashMap<String, String>()
        val queue = PriorityQueue<Triple<Int, Int, String>>(compareBy({ it.first }, { it.second }, { it.third }))
        best[start] = 0 to 0
        queue += Triple(0, 0, start)
        while (queue.isNotEmpty()) {
            val (time, changes, id) = queue.poll()
            if (best[id] != time to changes) continue
            if (id == to.id) break
            for ((next, seconds) in edges[id].orEmpty()) {
                if (next in banned || (id to next) in bannedEdges) continue
                val nextChanges = changes + if (open.getValue(id).lineId != open.getValue(next).lineId) 1 else 0
                val candidate = time + seconds to nextChanges
                val known = best[next]
                if (known == null || compareValuesBy(candidate, known, { it.first }, { it.second }) < 0) {
                    best[next] = candidate
                    prev[next] = id
                    queue += Triple(candidate.first, candidate.second, next)
                }
            }
        }
        if (to.id !in best) return null
        return generateSequence(to.id) { if (it == start) null else prev[it] }.toList().reversed()
    }

    // Yen's k shortest loopless paths.
    val found = mutableListOf(shortest(from.id, emptySet(), emptySet()) ?: return emptyList())
    val candidates = sortedSetOf(order)
    while (found.size < maxVariants) {
        val last = found.last()
        for (i in 0 until last.size - 1) {
            val root = last.subList(0, i + 1)
            val bannedEdges = found.filter { it.size > i + 1 && it.subList(0, i + 1) == root }
                .map { it[i] to it[i + 1] }.toSet()
            val spur = shortest(last[i], root.dropLast(1).toSet(), bannedEdges) ?: continue
            candidates += root.dropLast(1) + spur
        }
        candidates.removeAll(found.toSet())
        found += candidates.pollFirst() ?: break
    }
    return found.sortedWith(order).map { path -> RouteResult(path.map { open.getValue(it) }, cost(path)) }
}

/** How many times a route changes lines: each pair of neighbouring stations on different lines. */
fun computeTransfersCount(stations: List<Station>): Int =
    stations.zipWithNext().count { (a, b) -> a.lineId != b.lineId }

/** The station named [name] (trimmed, any case), or null: a blank or unknown name gives none. */
fun stationByName(stations: List<Station>, name: String): Station? =
    name.trim().takeIf { it.isNotEmpty() }?.let { n -> stations.firstOrNull { it.name.equals(n, ignoreCase = true) } }
