// Plain stand-in for the RuStore review SDK (an app store's in-app review flow), written for this
// project. No store is contacted: requests succeed on the main thread and every launched flow is
// counted, so tests can read how often the review dialog would have been shown.
package ru.rustore.sdk.review

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import ru.rustore.sdk.review.model.ReviewInfo

/** A result delivered later on the main thread, with success and failure listeners. */
class ReviewTask<T> internal constructor() {
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Throwable) -> Unit>()
    private var done = false
    private var result: T? = null
    private var error: Throwable? = null

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): ReviewTask<T> {
        if (!done) successListeners += listener else if (error == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): ReviewTask<T> {
        if (!done) failureListeners += listener else error?.let(listener)
        return this
    }

    internal fun complete(value: T?, failure: Throwable?) {
        done = true
        result = value
        error = failure
        @Suppress("UNCHECKED_CAST")
        if (failure == null) successListeners.forEach { it(value as T) } else failureListeners.forEach { it(failure) }
        successListeners.clear()
        failureListeners.clear()
    }
}

class RuStoreReviewManager internal constructor(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    fun requestReviewFlow(): ReviewTask<ReviewInfo> {
        val task = ReviewTask<ReviewInfo>()
        val failure = RuStoreReviewManagerFactory.failWith
        main.post {
            RuStoreReviewManagerFactory.requested.incrementAndGet()
            task.complete(if (failure == null) ReviewInfo(RuStoreReviewManagerFactory.nextId.incrementAndGet()) else null, failure)
        }
        return task
    }

    fun launchReviewFlow(reviewInfo: ReviewInfo): ReviewTask<Unit> {
        val task = ReviewTask<Unit>()
        val failure = RuStoreReviewManagerFactory.failWith
        main.post {
            if (failure == null) RuStoreReviewManagerFactory.launched.incrementAndGet()
            task.complete(Unit, failure)
        }
        return task
    }
}

object RuStoreReviewManagerFactory {
    internal val nextId = AtomicInteger()
    internal val requested = AtomicInteger()
    internal val launched = AtomicInteger()

    /** When set, both calls fail with this error (for tests of the failure path). */
    @Volatile
    var failWith: Throwable? = null

    /** How many review flows were requested / launched (shown) so far. */
    val requestCount: Int get() = requested.get()
    val launchCount: Int get() = launched.get()

    fun create(context: Context): RuStoreReviewManager = RuStoreReviewManager(context)

    /** Clears the counters and the failure switch. */
    fun reset() {
        requested.set(0); launched.set(0); failWith = null
    }
}
