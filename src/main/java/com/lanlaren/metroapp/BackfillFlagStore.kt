package com.lanlaren.metroapp

/** Per user: whether the Podorozhnik backfill has finished ([PodorozhnikBackfill] sets it when every card is resolved). */
interface BackfillFlagStore {
    fun isDone(uid: String): Boolean
    fun setDone(uid: String, done: Boolean)
}
