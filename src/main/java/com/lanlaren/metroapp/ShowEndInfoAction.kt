/*
 * Wraps the station-info callback as a no-argument action bound to the end station.
 */
package com.lanlaren.metroapp

class ShowEndInfoAction(
    private val onShowAddInfo: (Station?) -> Unit,
    private val endSt: Station?
) : Function0<Unit> {
    override fun invoke() {
        onShowAddInfo(endSt)
    }
}
