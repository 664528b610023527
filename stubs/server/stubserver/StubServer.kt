// Stand-in for the servers MetroApp calls, written for this project. One small HTTP server on
// 127.0.0.1 serves, each part from a data file in stubs/data/:
//   - the metro messages API: GET/POST /messages, the GET /stream event stream, GET /api/v1/maintenance
//     (messages.json, maintenance.json — the latter re-read on every call);
//   - the feedback API under /feedback/ (feedback.json): topics and the multipart upload;
//   - the Podorozhnik API under /podorozhnik/ (podorozhnik.json): limits, card check, SBP payment with a
//     QR image made with ZXing;
//   - Yandex ID's profile call, GET /yandex/info (yandex.json).
// The app is pointed here by the system properties that urlProperties(port) lists.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class StubServer {
    private class Reply(
        val code: Int,
        val body: String,
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    )

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private lateinit var dataDir: File

    /** The messages API's list: loaded from messages.json at start, then grown by POST /messages. */
    private val messages = CopyOnWriteArrayList<JsonObject>()

    /** One queue per open /stream connection; what is put there is written to that client. */
    private val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()

    /** Payments created by POST /podorozhnik/payment, by payment id. */
    private val payments = ConcurrentHashMap<String, JsonObject>()

    @Volatile
    var port: Int = -1
        private set

    /** Starts on 127.0.0.1:[port] (0 picks a free port) with the files of [dataDir]; returns the bound port. */
    fun start(port: Int, dataDir: File): Int {
        check(server == null) { "already started" }
        this.dataDir = dataDir
        messages.clear()
        readJson("messages.json")["messages"].asJsonArray.forEach { messages += it.asJsonObject }
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = threads
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        pool = threads
        server = http
        this.port = http.address.port
        return this.port
    }

    fun stop() {
        streams.forEach { it.put(STOP) }
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        port = -1
    }

    // ── Routing ──────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val started = System.nanoTime()
        val method = ex.requestMethod
        val path = ex.requestURI.path
        if (method == "GET" && path == "/stream") {
            log("$method ${ex.requestURI} 200 (event stream open, ${streams.size + 1} client(s))")
            stream(ex)
            return
        }
        val reply = try {
            route(ex, method, path)
        } catch (e: Exception) {
            Reply(500, error("internal", e.toString()))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
        val ms = (System.nanoTime() - started) / 1_000_000
        log("$method ${ex.requestURI} ${reply.code} ${bytes.size}B ${ms}ms")
    }

    private fun route(ex: HttpExchange, method: String, path: String): Reply = when {
        path == "/messages" && method == "GET" -> Reply(200, gson.toJson(messagesResponse()))
        path == "/messages" && method == "POST" -> postMessage(readBody(ex))
        path == "/api/v1/maintenance" && method == "GET" -> maintenance()
        path.startsWith("/feedback/") -> feedback(ex, method, path.removePrefix("/feedback/"))
        path.startsWith("/podorozhnik/") -> podorozhnik(ex, method, path.removePrefix("/podorozhnik/"))
        path == "/yandex/info" && method == "GET" -> yandexInfo(ex)
        else -> Reply(404, error("not_found", "No route for $method $path"))
    }

    // ── Metro messages API ───────────────────────────────────────────────────

    private fun messagesResponse(): JsonObject {
        val sorted = messages.sortedByDescending { it["date"]?.takeIf { d -> d.isJsonPrimitive }?.asString ?: "" }
        return JsonObject().apply { add("messages", JsonArray().apply { sorted.forEach { add(it) } }) }
    }

    private fun postMessage(raw: ByteArray): Reply {
        val msg = parseObject(raw) ?: return Reply(400, error("bad_json", "Body must be a JSON object"))
        val errors = linkedMapOf<String, String>()
        if (msg.str("body").isNullOrBlank()) errors["body"] = "required"
        val date = msg.str("date")
        if (date != null && runCatching { Instant.parse(date) }.isFailure) errors["date"] = "must be an ISO-8601 instant"
        val id = msg.str("id")
        if (id != null && messages.any { it.str("id") == id }) errors["id"] = "already exists"
        if (errors.isNotEmpty()) return Reply(422, validation(errors))
        if (id.isNullOrBlank()) msg.addProperty("id", "m-" + UUID.randomUUID().toString().take(8))
        if (date == null) msg.addProperty("date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        if (msg.str("source") == null) msg.addProperty("source", "")
        if (msg.str("type") == null) msg.addProperty("type", "announcement")
        if (!msg.has("station")) msg.add("station", JsonNull.INSTANCE)
        messages += msg
        val event = sseEvent("alert", gson.toJson(msg))
        streams.forEach { it.put(event) }
        return Reply(201, gson.toJson(msg))
    }

    private fun stream(ex: HttpExchange) {
        val queue = LinkedBlockingQueue<String>()
        streams += queue
        queue.put(sseEvent("messages", gson.toJson(messagesResponse())))
        val pingSeconds = System.getProperty("stubserver.pingSeconds")?.toLongOrNull() ?: 15L
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
            ex.responseHeaders.add("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                while (true) {
                    val item = queue.poll(pingSeconds, TimeUnit.SECONDS) ?: ": ping\n\n"
                    if (item === STOP) break
                    out.write(item.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            }
        } catch (_: IOException) {
            // The client went away.
        } catch (_: InterruptedException) {
        } finally {
            streams -= queue
            ex.close()
            log("GET /stream closed (${streams.size} client(s) left)")
        }
    }

    private fun sseEvent(name: String, data: String) = "event: $name\ndata: $data\n\n"

    private fun maintenance(): Reply {
        val text = File(dataDir, "maintenance.json").readText()
        JsonParser.parseString(text) // fails (500) on a broken file rather than serving it
        return Reply(200, text, headers = mapOf("Cache-Control" to "no-cache"))
    }

    // ── Feedback API ─────────────────────────────────────────────────────────

    private fun feedback(ex: HttpExchange, method: String, path: String): Reply {
        val config = readJson("feedback.json")
        val keys = System.getProperty("stubserver.feedbackApiKey")?.let { listOf(it) }
            ?: config["apiKeys"].asJsonArray.map { it.asString }
        val route = method to path
        if (route != ("GET" to "api/v1/feedback/topics") && route != ("POST" to "api/v1/feedback")) {
            return Reply(404, error("not_found", "No route for $method /feedback/$path"))
        }
        if (ex.requestHeaders.getFirst("X-API-Key") !in keys) {
            return Reply(401, error("unauthorized", "Missing or invalid X-API-Key"))
        }
        if (method == "GET") return Reply(200, gson.toJson(JsonObject().apply { add("topics", config["topics"]) }))

        val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Multipart.boundary(contentType)
            ?: return Reply(422, validation(mapOf("body" to "expected multipart/form-data with a boundary")))
        val maxFile = config["maxFileBytes"].asLong
        val parts = try {
            Multipart.parse(readBody(ex), boundary)
        } catch (e: IllegalArgumentException) {
            return Reply(422, validation(mapOf("body" to "malformed multipart body: ${e.message}")))
        }
        val text = parts.filter { it.filename == null }.associate { it.name to it.text() }
        val screenshots = parts.filter { it.name == "screenshots" && it.filename != null }
        val logs = parts.filter { it.name == "log" && it.filename != null }

        val errors = linkedMapOf<String, String>()
        for (field in listOf("topic", "description", "app_version", "device_model", "os_version")) {
            if (text[field].isNullOrBlank()) errors[field] = "required"
        }
        val maxDescription = config["maxDescription"].asInt
        if ((text["description"]?.length ?: 0) > maxDescription) errors["description"] = "at most $maxDescription characters"
        text["user_email"]?.takeIf { it.isNotBlank() && !it.contains('@') }?.let { errors["user_email"] = "not an e-mail address" }
        val maxShots = config["maxScreenshots"].asInt
        if (screenshots.size > maxShots) errors["screenshots"] = "at most $maxShots files"
        screenshots.firstOrNull { it.contentType?.startsWith("image/") != true }
            ?.let { errors["screenshots"] = "${it.filename}: not an image" }
        if (logs.size > 1) errors["log"] = "one file at most"
        (screenshots + logs).firstOrNull { it.data.isEmpty() || it.data.size > maxFile }
            ?.let { errors[it.name] = "${it.filename}: size must be 1..$maxFile bytes" }
        if (errors.isNotEmpty()) return Reply(422, validation(errors))

        val id = "fb-" + UUID.randomUUID().toString().replace("-", "").take(12)
        val receivedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val dir = File(System.getProperty("stubserver.feedbackDir") ?: "target/stub-feedback", id)
        dir.mkdirs()
        val fields = JsonObject().apply {
            addProperty("feedback_id", id)
            addProperty("received_at", receivedAt)
            text.forEach { (k, v) -> addProperty(k, v) }
        }
        File(dir, "fields.json").writeText(GsonBuilder().setPrettyPrinting().create().toJson(fields))
        (screenshots + logs).forEachIndexed { i, p ->
            File(dir, "${i}_" + p.filename!!.replace(Regex("[^A-Za-z0-9._-]"), "_")).writeBytes(p.data)
        }
        log("feedback $id stored in ${dir.path}: ${text.keys.sorted()}, ${screenshots.size} screenshot(s), ${logs.size} log")
        val answer = JsonObject().apply {
            addProperty("status", "ok")
            addProperty("feedback_id", id)
            addProperty("received_at", receivedAt)
        }
        return Reply(201, gson.toJson(answer))
    }

    // ── Podorozhnik API ──────────────────────────────────────────────────────

    private fun podorozhnik(ex: HttpExchange, method: String, path: String): Reply {
        val data = readJson("podorozhnik.json")
        val limits = data["limits"].asJsonObject
        val cards = data["rechargeableCards"].asJsonArray.map { it.asString }.toSet()
        val check = CARD_CHECK.matchEntire(path)
        val paymentGet = PAYMENT_GET.matchEntire(path)
        return when {
            method == "GET" && path == "app-info/recharge-limits" -> Reply(200, gson.toJson(limits))
            method == "GET" && check != null -> {
                val (number, ticketType) = check.destructured
                when {
                    ticketType != "152" -> Reply(400, serviceError(1000, "Неизвестный тип билета"))
                    !luhnValid(number) -> Reply(400, serviceError(1100, "Неверный номер карты"))
                    number in cards -> Reply(200, "true")
                    else -> Reply(400, serviceError(1200, "Карта не является картой «Подорожник» или не может быть пополнена"))
                }
            }
            method == "POST" && path == "payment" -> createPayment(readBody(ex), cards, limits)
            method == "GET" && paymentGet != null ->
                payments[paymentGet.groupValues[1]]?.let { Reply(200, gson.toJson(it)) }
                    ?: Reply(404, serviceError(404, "Платёж не найден"))
            else -> Reply(404, serviceError(404, "Метод не найден"))
        }
    }

    private fun createPayment(raw: ByteArray, cards: Set<String>, limits: JsonObject): Reply {
        val req = parseObject(raw) ?: return Reply(400, serviceError(1001, "Некорректный запрос"))
        val card = req.str("travelCardId").orEmpty()
        val amount = req["amountInMinor"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
        val options = req["options"]?.takeIf { it.isJsonObject }?.asJsonObject
        val min = limits["min"].asLong
        val max = limits["max"].asLong
        val problem = when {
            req["ticketTypeId"]?.takeIf { it.isJsonPrimitive }?.asString != "252" -> 1000 to "Неизвестный тип билета"
            card !in cards -> 1200 to "Карта не является картой «Подорожник» или не может быть пополнена"
            amount == null || amount % 100 != 0L || amount < min * 100 || amount > max * 100 ->
                1300 to "Сумма пополнения должна быть от $min до $max ₽"
            options?.get("isSBP")?.takeIf { it.isJsonPrimitive }?.asBoolean != true -> 1400 to "Доступна только оплата через СБП"
            else -> null
        }
        if (problem != null) return Reply(400, serviceError(problem.first, problem.second))
        // The QR id and its qr.nspk.ru link are made up here and no SBP bank has them, so scanning
        // the QR pays nothing. Nothing in this server changes a stored payment's CREATED and NEW
        // status either.
        val qrId = (1..32).map { QR_ALPHABET[random.nextInt(QR_ALPHABET.length)] }.joinToString("")
        val payload = "https://qr.nspk.ru/$qrId"
        val payment = JsonObject().apply {
            addProperty("paymentId", UUID.randomUUID().toString())
            addProperty("travelCardId", card)
            addProperty("ticketTypeId", 252)
            addProperty("amountInMinor", amount)
            addProperty("status", "CREATED")
            addProperty("qrStatus", "NEW")
            addProperty("qrid", qrId)
            addProperty("payload", payload)
            addProperty("createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        }
        payments[payment.str("paymentId")!!] = payment
        val answer = payment.deepCopy().apply { addProperty("image", Base64.getEncoder().encodeToString(QrPng.encode(payload))) }
        return Reply(200, gson.toJson(answer))
    }

    private fun serviceError(id: Int, text: String) = gson.toJson(JsonObject().apply {
        add("serviceErrors", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("id", id)
                addProperty("userDescription", text)
            })
        })
    })

    // ── Yandex ID ────────────────────────────────────────────────────────────

    private fun yandexInfo(ex: HttpExchange): Reply {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        // Only the Authorization header is read here, and the query string, format included, is
        // ignored. The answer is therefore always JSON, unlike Yandex ID's info call, which can
        // also answer in XML or JWT.
        val token = auth.takeIf { it.startsWith("OAuth ") }?.removePrefix("OAuth ")?.trim()
        val profile = token?.let { readJson("yandex.json")["tokens"].asJsonObject[it] }
            ?: return Reply(401, error("unauthorized", "invalid or missing OAuth token"))
        return Reply(200, gson.toJson(profile))
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun readJson(name: String): JsonObject = JsonParser.parseString(File(dataDir, name).readText()).asJsonObject

    private fun readBody(ex: HttpExchange): ByteArray = ex.requestBody.use { it.readBytes() }

    private fun parseObject(raw: ByteArray): JsonObject? =
        runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun error(code: String, message: String) =
        gson.toJson(JsonObject().apply { addProperty("status", "error"); addProperty("error", code); addProperty("message", message) })

    private fun validation(errors: Map<String, String>) = gson.toJson(JsonObject().apply {
        addProperty("status", "error")
        add("errors", JsonObject().apply { errors.forEach { (k, v) -> addProperty(k, v) } })
    })

    private fun log(line: String) = println("[stub-server] ${Instant.now().truncatedTo(ChronoUnit.MILLIS)} $line")

    companion object {
        private const val STOP = "\u0000stop"
        private const val QR_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private val CARD_CHECK = Regex("travel-cards/([^/]+)/([^/]+)/is-recharge-available")
        private val PAYMENT_GET = Regex("payment/([A-Za-z0-9-]+)")

        /** The app's URL settings (see the code's System.getProperty calls) for a server on [port]. */
        @JvmStatic
        fun urlProperties(port: Int): Map<String, String> {
            val base = "http://127.0.0.1:$port"
            return linkedMapOf(
                "metroapp.url.api" to base,
                "metroapp.url.stream" to "$base/stream",
                "metroapp.url.feedback" to "$base/feedback/",
                "metroapp.url.podorozhnik" to "$base/podorozhnik/",
                "metroapp.url.yandexInfo" to "$base/yandex/info?format=json",
            )
        }

        internal fun luhnValid(number: String): Boolean {
            if (number.length < 2 || !number.all { it.isDigit() }) return false
            val sum = number.reversed().mapIndexed { i, c ->
                val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
                if (d > 9) d - 9 else d
            }.sum()
            return sum % 10 == 0
        }

        /** Arguments: [port (default 8765)] [data dir (default stubs/data)]. Runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer()
            val port = server.start(args.getOrNull(0)?.toInt() ?: 8765, File(args.getOrNull(1) ?: "stubs/data"))
            println("[stub-server] listening on http://127.0.0.1:$port, data from ${server.dataDir.absolutePath}")
            println("[stub-server] app settings: " + urlProperties(port).entries.joinToString(" ") { "-D${it.key}=${it.value}" })
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); done.countDown() })
            done.await()
        }
    }
}
