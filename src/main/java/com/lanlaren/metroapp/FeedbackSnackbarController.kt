package com.lanlaren.metroapp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicLong

/**
 * Pub/sub for feedback notifications surfaced via Snackbar.
 *
 * Each message carries a monotonic id so consecutive identical texts
 * are still distinct events.
 */
object FeedbackSnackbarController {

    /**
     * incrementAndGet runs before first use, so ids start at 1.
     */
    private val idCounter = AtomicLong(0)

    /**
     * There is no replay, so messages emitted while nothing collects are lost rather than shown
     * later.
     */
    private val _messages = MutableSharedFlow<Message>(extraBufferCapacity = 8)
    val messages: SharedFlow<Message> = _messages.asSharedFlow()

    /** Enqueues a snackbar message. The message is dropped if the buffer of 8 is full. */
    fun show(text: String) {
        _messages.tryEmit(Message(id = idCounter.incrementAndGet(), text = text))
    }

    data class Message(val id: Long, val text: String)
}
