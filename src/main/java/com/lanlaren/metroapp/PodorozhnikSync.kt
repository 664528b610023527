package com.lanlaren.metroapp

import android.content.Context
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Orchestrates podorozhnik state sync. Owns an app-scoped coroutine scope so the
 * work is not tied to the caller's lifecycle.
 */
object PodorozhnikSync {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other jobs running in
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards against two simultaneous backfill jobs (overlapping entry points). */
    private val backfillMutex = Mutex()

    /**
     * Startup backfill. No-op when signed out. Single-flight via backfillMutex
     * (a second concurrent launch skips). The backfill runs inside the
     * Mutex-protected coroutine, never on the caller thread.
     */
    fun launchBackfill(context: Context) {
        // The uid is read before launching, so the backfill runs for the user signed in at call
        // time.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val appContext = context.applicationContext
        scope.launch {
            // tryLock does not wait: if a backfill is already running, this one returns at once
            // instead of queuing.
            if (!backfillMutex.tryLock()) return@launch
            try {
                PodorozhnikBackfill(
                    PodorozhnikLkpClient.shared,
                    FirestorePodorozhnikCardStore,
                    SharedPrefsBackfillFlagStore(appContext),
                ).run(uid)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                debugLog("backfill failed: ${e.javaClass.simpleName}")
            } finally {
                // Released even on failure; otherwise every later backfill would skip. Only
                // reached after tryLock succeeded.
                backfillMutex.unlock()
            }
        }
    }

    /**
     * Auto-check + store on add. Awaited (suspend) so the caller gets the
     * effective state. The Firestore write is fire-and-forget inside.
     */
    suspend fun checkAndStore(context: Context, cardId: String, cardNumber: String): Boolean? {
        val uid = Firebase.auth.currentUser?.uid ?: return null
        val result = PodorozhnikLkpClient.shared.check(cardNumber)
        val value = result.toFieldValue()
        if (value == null) {
            // No state written ⇒ backfill must re-scan this new card later.
            SharedPrefsBackfillFlagStore(context).setDone(uid, false)
            return null
        }
        val appContext = context.applicationContext
        scope.launch {
            try {
                FirestorePodorozhnikCardStore.setPodorozhnik(uid, cardId, value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The check determined a state but the write failed: re-arm so the
                // next startup backfill re-checks this card and re-stores.
                SharedPrefsBackfillFlagStore(appContext).setDone(uid, false)
            }
        }
        // Returned before the write finishes. A failed write re-arms the backfill and does not
        // change this result.
        return value
    }

    /**
     * Fire-and-forget check + store for call sites that don't need the result.
     * Cancellation is rethrown, all other errors swallowed.
     */
    fun launchCheckAndStore(context: Context, cardId: String, cardNumber: String) {
        val appContext = context.applicationContext
        scope.launch {
            try {
                checkAndStore(appContext, cardId, cardNumber)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // return value unused at this call site
            }
        }
    }
}
