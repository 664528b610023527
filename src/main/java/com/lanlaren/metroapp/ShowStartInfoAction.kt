/*
 * Binds the start station to the info callback as a no-argument action.
 */
package com.lanlaren.metroapp

class ShowStartInfoAction(
    private val onShowAddInfo: (Station?) -> Unit,
    private val startSt: Station
) : Function0<Unit> {
    override fun invoke() {
        onShowAddInfo(startSt)
    }
}
