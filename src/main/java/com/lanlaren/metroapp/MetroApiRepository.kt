package com.lanlaren.metroapp

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Repository that keeps [messages] up-to-date via two concurrent channels:
 *   1. OkHttp polling every 60 s  → catches anything the SSE stream may have missed.
 *   2. SSE stream (OkHttp)        → instant push for new alerts.
 */
class MetroApiRepository(val baseUrl: String) {

    companion object {
        private const val TAG = "MetroApiRepo"
        private const val POLL_INTERVAL_MS    = 60_000L
        private const val SSE_RECONNECT_DELAY_MS = 5_000L
    }

    // OkHttp client with no read timeout (SSE stream stays open indefinitely)
    private val httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)   // 0 = no timeout (streaming)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    // ── Published state ────────────────────────────────────────────────────────
    private val _messages = MutableStateFlow<List<MetroMessage>>(emptyList())
    val messages: StateFlow<List<MetroMessage>> = _messages.asStateFlow()

    // ── Scopes ─────────────────────────────────────────────────────────────────
    /**
     * Lives until [destroy]; [stop] only cancels the polling and SSE jobs.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var pollJob: Job? = null
    private var sseJob:  Job? = null

    // ── Lifecycle ───────────────────────────────────────────────────────────────

    /** Starts polling and SSE unless both are already running. Safe to call multiple times. */
    fun start() {
        // Returns only if both loops are alive. If either one has died, both are restarted, and
        // each start function cancels its old job first.
        if (pollJob?.isActive == true && sseJob?.isActive == true) return
        Log.d(TAG, "Starting repository (polling + SSE)")
        startPolling()
        startSse()
    }

    /** Stop polling and SSE but keep the repository alive for future start() calls. */
    fun stop() {
        Log.d(TAG, "Stopping repository")
        sseJob?.cancel()
        pollJob?.cancel()
    }

    /** Cancel the repository scope entirely. */
    fun destroy() {
        stop()
        // After this the scope is cancelled, so later launches never run and start() no longer
        // does anything.
        repositoryScope.cancel()
    }

    /**
     * Trigger an immediate out-of-band fetch.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        Log.d(TAG, "Manual refresh triggered")
        // This can run alongside a poll or an SSE event, and whichever publishes last determines
        // the list.
        fetchMessages()
    }

    // ── Polling (OkHttp) ───────────────────────────────────────────────────────

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = repositoryScope.launch {
            while (isActive) {
                fetchMessages()
                // The first fetch runs immediately, and later fetches follow every 60 s.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun fetchMessages() {
        try {
            Log.d(TAG, "Fetching messages from API...")
            val request = Request.Builder()
                .url("$baseUrl/messages")
                .get()
                .build()

            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }

            // On a non-2xx response the previously published list stays as it is.
            if (!response.isSuccessful) {
                Log.w(TAG, "Poll failed: HTTP ${response.code}")
                response.close()
                return
            }

            // GSON.fromJson is pure CPU — safe on any thread, including IO.
            val body = response.body?.string() ?: return
            val parsed = gson.fromJson(body, MessagesResponse::class.java)
            publishMessages(parsed.messages)
            Log.d(TAG, "Fetched ${parsed.messages.size} messages")
        } catch (e: CancellationException) {
            throw e   // Never swallow CancellationException — coroutine must cancel cleanly
        } catch (e: Exception) {
            Log.e(TAG, "Poll error: $e")
        }
    }

    // ── SSE stream (OkHttp streaming) ──────────────────────────────────────────

    private fun startSse() {
        sseJob?.cancel()
        sseJob = repositoryScope.launch {
            while (isActive) {
                try {
                    connectSse()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "SSE error: $e")
                }
                // Waits 5 s before every reconnect, whether the stream ended normally, got a
                // non-2xx response or threw.
                if (isActive) {
                    Log.d(TAG, "SSE reconnecting in ${SSE_RECONNECT_DELAY_MS}ms…")
                    delay(SSE_RECONNECT_DELAY_MS)
                }
            }
        }
    }

    private suspend fun connectSse() = withContext(Dispatchers.IO) {
        Log.d(TAG, "SSE connecting")
        val request = Request.Builder()
            .url(System.getProperty("metroapp.url.stream") ?: "https://api.transit-feed.example/stream")
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .get()
            .build()

        val call = httpClient.newCall(request)
        // Cancelling this job (stop, destroy, a restart) cancels the call, which ends the blocking
        // read below.
        val cancelWithJob = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        // The finally block cancels the call on every exit path, including cancellation and early
        // returns.
        try {
            val response = call.execute()

            if (!response.isSuccessful) {
                Log.w(TAG, "SSE connect failed: HTTP ${response.code}")
                return@withContext
            }

            Log.d(TAG, "SSE connected successfully")

            // Accumulated SSE parser state for this connection.
            var eventType  = ""
            val dataBuffer = StringBuilder()

            // Buffered reading — one event accumulates over many lines.
            // forEachLine blocks the calling thread; we're on Dispatchers.IO so that's fine.
            response.body!!.source().inputStream().bufferedReader().forEachLine { line ->
                if (!isActive) return@forEachLine
                when {
                    // Named event type
                    line.startsWith("event:") -> {
                        eventType = line.removePrefix("event:").trim()
                    }
                    // Data line — may be multiline (multiple data: lines per SSE spec)
                    line.startsWith("data:") -> {
                        dataBuffer.append(line.removePrefix("data:").trim())
                    }
                    // Keepalive ping
                    line.startsWith(": ping") -> {
                        // no-op
                    }
                    // Empty line = end-of-event dispatch (per SSE spec)
                    line.isEmpty() && dataBuffer.isNotEmpty() -> {
                        // A blank line dispatches only when data has accumulated. A blank line
                        // with no data is skipped, and eventType carries over to the next event.
                        val type = eventType
                        val data = dataBuffer.toString()
                        handleSseEvent(type, data)
                        // Both fields are reset after each dispatch so the next event starts
                        // clean.
                        eventType  = ""
                        dataBuffer.clear()
                    }
                }
            }

            Log.d(TAG, "SSE stream ended")
        } finally {
            // call.cancel() is idempotent — closes socket regardless of how we exit the loop
            call.cancel()
            cancelWithJob.cancel()
        }
    }

    private fun handleSseEvent(type: String, data: String) {
        try {
            when (type) {
                "messages" -> {
                    val parsed = gson.fromJson(data, MessagesResponse::class.java)
                    publishMessages(parsed.messages)
                    Log.d(TAG, "SSE 'messages' event: ${parsed.messages.size} items")
                }
                "alert" -> {
                    val newMsg = gson.fromJson(data, MetroMessage::class.java)
                    val current = _messages.value.toMutableList()
                    // An alert whose id is already listed is ignored, so the existing copy is
                    // kept. The index 0 insert is not final, because publishMessages re-sorts by
                    // date.
                    if (current.none { it.id == newMsg.id }) {
                        current.add(0, newMsg)
                        publishMessages(current)
                    }
                    Log.d(TAG, "SSE 'alert' event: ${newMsg.type} — ${newMsg.body.take(60)}")
                }
                else -> Log.d(TAG, "SSE unknown event type: '$type'")
            }
        } catch (e: Exception) {
            // A malformed event is logged and dropped. The stream stays connected and the
            // published list is unchanged.
            Log.e(TAG, "SSE parse error: $e | data=$data")
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun publishMessages(list: List<MetroMessage>) {
        // The first entry for each id wins. For example, [A(id 1), B(id 1), C(id 2)] keeps A and
        // C. The result is then ordered newest parsedDate first.
        val deduped = list.distinctBy { it.id }
        _messages.value = deduped.sortedByDescending { it.parsedDate }
    }
}
