package com.lanlaren.metroapp

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches <base>/api/v1/maintenance and keeps the last successful config.
 *
 * Failure model:
 * - network error / any HTTP status other than 200 / invalid JSON / missing
 *   `limitAccess` → keep the last successfully parsed config;
 * - before the first successful fetch the config is null.
 */
class MaintenanceRepository(
    baseUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val log: (String) -> Unit = {}
) {
    private val url: String =
        baseUrl.trimEnd('/') + "/api/v1/maintenance"

    private val _config = MutableStateFlow<MaintenanceConfig?>(null)
    val config: StateFlow<MaintenanceConfig?> = _config.asStateFlow()

    private val fetchMutex = Mutex()

    /**
     * Performs one guarded fetch. Returns the delay (ms) to wait before the
     * next poll: normally 30 s; after HTTP 429 the `Retry-After` value,
     * kept between 30 s and 5 min.
     */
    suspend fun refresh(): Long {
        // An overlapping call skips the fetch instead of queueing. It returns the normal delay
        // without touching the config.
        if (!fetchMutex.tryLock()) return 30_000L
        return try {
            withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache")
                        .get()
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        when {
                            response.code == 200 -> {
                                // A missing body becomes "", which fails parse, so the last config
                                // is kept.
                                val body = response.body?.string().orEmpty()
                                val parsed = MaintenanceConfig.parse(body)
                                if (parsed != null) {
                                    // Data-class equality means repeated identical responses are
                                    // not logged.
                                    if (parsed != _config.value) {
                                        log(
                                            "config: limit=${parsed.limitAccess} " +
                                                "mode=${parsed.mode} rev=${parsed.revision}"
                                        )
                                    }
                                    _config.value = parsed
                                } else {
                                    log("invalid maintenance response, keeping last config")
                                }
                                30_000L
                            }
                            response.code == 429 -> {
                                // Only the seconds form is read. An HTTP-date fails toLongOrNull
                                // and falls back to 30 s. For example, "120" gives 120000 ms, "5"
                                // is raised to 30000 and "900" is capped at 300000.
                                val retryAfterMs = response.header("Retry-After")
                                    ?.trim()?.toLongOrNull()?.times(1000)
                                log("429, retry after $retryAfterMs ms")
                                (retryAfterMs ?: 30_000L)
                                    .coerceIn(30_000L, 300_000L)
                            }
                            else -> {
                                log("http ${response.code}, keeping last config")
                                30_000L
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the poller ends it, rather than being logged as
                    // a failed request.
                    throw e
                } catch (e: Exception) {
                    log("request failed: ${e.javaClass.simpleName}, keeping last config")
                    30_000L
                }
            }
        } finally {
            // Reached only after tryLock succeeded, because the early return comes before the try.
            fetchMutex.unlock()
        }
    }

    /**
     * Polls until the calling coroutine is cancelled, waiting the delay
     * returned by [refresh] between fetches.
     */
    suspend fun pollWhileActive() {
        // Ends only by cancellation. Refresh failures return a delay instead of throwing.
        while (true) {
            val delayMs = refresh()
            delay(delayMs)
        }
    }
}
