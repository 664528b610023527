/*
 * Checks whether a transport card number can be recharged, reads recharge limits and creates an
 * SBP payment that yields a payment link, over a JSON HTTP API. Each public call runs its blocking
 * OkHttp request on Dispatchers.IO through newRequest and execute, which add the common headers
 * and return the status code with the body text. The companion's Gson helpers parse responses
 * leniently. Failures become result values or fallbacks rather than exceptions, except coroutine
 * cancellation, which is rethrown. Only the recharge limits are kept between calls, in a volatile
 * field.
 */
package com.lanlaren.metroapp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент API «Подорожника» — `https://podorozhnik.spb.ru/api/`.
 *
 * **Проверка карты** ([isRechargeAvailable]) — анонимная, без авторизации:
 * `GET travel-cards/{N}/152/is-recharge-available`. `200 true` — карта
 * «Подорожник», `400` с ошибкой id=1200 — не «Подорожник».
 * **Пополнение** ([createSbpPayment]) — создание СБП-платежа через `payment`.
 */
class PodorozhnikLkpClient(
    private val httpClient: OkHttpClient = defaultHttpClient(),
    baseUrl: String = System.getProperty("metroapp.url.podorozhnik") ?: "https://podorozhnik.spb.ru/api/",
    private val userAgent: String = "MetroSPb-Android/1.3.3",
    private val log: (String) -> Unit = ::debugLog,
    /** Распознаёт QR-картинку из ответа на создание платежа. */
    private val qrDecoder: SbpQrDecoder = AndroidSbpQrDecoder,
) : PodorozhnikChecker {
    private val baseUrl: String = baseUrl.trimEnd('/') + "/"

    /**
     * Volatile so a value stored on one IO thread is seen by callers on other threads; two
     * concurrent first calls may both fetch, and the later write simply wins.
     */
    @Volatile
    private var cachedLimits: RechargeLimits? = null

    /**
     * The PodorozhnikChecker entry point; it only delegates, so it follows the same rules as
     * isRechargeAvailable.
     */
    override suspend fun check(cardNumber: String): PodorozhnikCheckResult =
        isRechargeAvailable(cardNumber)

    /**
     * Лимиты суммы пополнения (`app-info/recharge-limits`, анонимный GET).
     * Кэшируется на время жизни процесса. При любой ошибке или неверных
     * данных — `RechargeLimits.FALLBACK`.
     */
    suspend fun rechargeLimits(): RechargeLimits {
        // Only successful fetches are cached, so after a fallback the next call tries the network
        // again.
        cachedLimits?.let { return it }
        val fetched = withContext(Dispatchers.IO) {
            try {
                execute(newRequest("app-info/recharge-limits").get().build()).let { (code, body) ->
                    if (code != 200) return@withContext null
                    val obj = parseJson(body)?.takeIf { it.isJsonObject }?.asJsonObject
                        ?: return@withContext null
                    // A non-numeric primitive such as "abc" makes asInt throw, which the catch
                    // below turns into the fallback.
                    val min = obj["min"]?.takeIf { it.isJsonPrimitive }?.asInt
                    val max = obj["max"]?.takeIf { it.isJsonPrimitive }?.asInt
                    // При сомнительных данных берём fallback.
                    if (min != null && max != null && min in 1..max) RechargeLimits(min, max)
                    else null
                }
            } catch (e: CancellationException) {
                // Rethrown because the generic catch below would otherwise swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                log("recharge-limits failed: ${e.javaClass.simpleName}")
                null
            }
        }
        return if (fetched != null) {
            cachedLimits = fetched
            fetched
        } else {
            RechargeLimits.FALLBACK
        }
    }

    /**
     * Проверяет номер карты. [PodorozhnikCheckResult.Podorozhnik] — только
     * при явном `200 true`.
     */
    suspend fun isRechargeAvailable(cardNumber: String): PodorozhnikCheckResult {
        // The Luhn check runs on the normalized form, so a failing number returns Unknown without
        // any network call.
        val formatted = normalizeCardNumber(cardNumber)
        if (!isLuhnValid(formatted)) {
            return PodorozhnikCheckResult.Unknown("invalid card number")
        }
        return withContext(Dispatchers.IO) {
            try {
                val request = newRequest("travel-cards/$formatted/$LKP_EB_TICKET_TYPE_ID/is-recharge-available")
                    .get()
                    .build()
                execute(request).let { (code, body) ->
                    log("is-recharge-available ${maskCardNumber(formatted)} → $code")
                    when {
                        code == 200 -> {
                            val element = parseJson(body)
                            if (
                                element != null &&
                                element.isJsonPrimitive &&
                                element.asJsonPrimitive.isBoolean &&
                                element.asBoolean
                            ) {
                                PodorozhnikCheckResult.Podorozhnik
                            } else {
                                // A 200 with false, a non-boolean or an empty body is Unknown, not
                                // NotPodorozhnik.
                                PodorozhnikCheckResult.Unknown("200 without true")
                            }
                        }

                        // A 400 counts as NotPodorozhnik only if its serviceErrors list holds the
                        // expected id; any other 400 falls through to Unknown.
                        code == 400 && serviceErrorIds(body).contains(LKP_NOT_RECHARGEABLE_ERROR_ID) ->
                            PodorozhnikCheckResult.NotPodorozhnik

                        else -> PodorozhnikCheckResult.Unknown("http $code")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("is-recharge-available ${maskCardNumber(formatted)} failed: ${e.javaClass.simpleName}")
                // Network and parsing exceptions become Unknown, carrying only the exception class
                // name.
                PodorozhnikCheckResult.Unknown(e.javaClass.simpleName)
            }
        }
    }

    /**
     * Создаёт СБП-платёж на сумму [amountRub] и возвращает НСПК-ссылку
     * `https://qr.nspk.ru/...`.
     * Успех — [SbpPaymentResult.Success]; любая ошибка/неожиданная форма ответа —
     * [SbpPaymentResult.Error], а не исключение.
     */
    suspend fun createSbpPayment(cardNumber: String, amountRub: Int): SbpPaymentResult {
        val formatted = normalizeCardNumber(cardNumber)
        // Zero or negative amounts are rejected before any request is built.
        if (amountRub <= 0) return SbpPaymentResult.Error(null)
        // The amount is sent in minor units and widened to Long first: 500 rubles becomes 50000,
        // and a large Int times 100 cannot overflow.
        val body = """{"travelCardId":"$formatted","ticketTypeId":$LKP_PAYMENT_TICKET_TYPE_ID,"amountInMinor":${amountRub.toLong() * 100},"options":{"isMobile":false,"isSBP":true,"isDiscount":false}}"""
        return withContext(Dispatchers.IO) {
            try {
                val request = newRequest("payment")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                execute(request).let { (code, responseBody) ->
                    log("payment ${maskCardNumber(formatted)} ${amountRub}₽ → $code")
                    if (code !in 200..299) {
                        // Only the first 500 characters of an error body are logged.
                        log("payment error body: ${responseBody.take(500)}")
                        // The first non-blank userDescription from serviceErrors is passed on, or
                        // null if none exists.
                        return@withContext SbpPaymentResult.Error(serviceErrorUserDescription(responseBody))
                    }
                    val obj = parseJson(responseBody)?.takeIf { it.isJsonObject }?.asJsonObject
                    val paymentId = obj?.get("paymentId")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                    val payload = obj?.get("payload")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                    val qrId = obj?.get("qrid")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                    // Ссылка: payload → из qrid → из QR-картинки.
                    val paymentLink = payload?.takeIf { it.isNotBlank() }
                        ?: sbpLinkFromQrId(qrId)
                        ?: obj?.get("image")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.let { decodeQrImage(it) }
                    // Whichever source produced the link, it must still pass isValidSbpPayload.
                    if (paymentLink == null || paymentLink.isBlank() || !isValidSbpPayload(paymentLink)) {
                        // payload и qrid логируем лишь по форме, не содержимое целиком.
                        val payloadForm = describePayload(payload)
                        log(
                            "payment: rejected payload $payloadForm, qrid=${describePayload(qrId)}, " +
                                "status=${obj?.get("status")?.takeIf { it.isJsonPrimitive }?.asString?.trim()}, " +
                                "qrStatus=${obj?.get("qrStatus")?.takeIf { it.isJsonPrimitive }?.asString?.trim()}, " +
                                "nonNull=${obj?.entrySet()?.filterNot { it.value.isJsonNull }?.map { it.key }}, " +
                                "paymentId=$paymentId",
                        )
                        return@withContext SbpPaymentResult.Error(null)
                    }
                    // Recomputes the source for the log in the same order as the lookup above:
                    // payload, then qrid, then the image.
                    log("payment ok (from ${if (payload?.isNotBlank() == true) "payload" else if (sbpLinkFromQrId(qrId) != null) "qrid" else "qr image"}), paymentId=$paymentId")
                    SbpPaymentResult.Success(paymentId, paymentLink)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("payment ${maskCardNumber(formatted)} failed: ${e.javaClass.simpleName}")
                // Any exception becomes an Error with no description, so callers never see a throw
                // here except cancellation.
                SbpPaymentResult.Error(null)
            }
        }
    }

    // Достаёт ссылку из base64-картинки QR нативным декодером; null, если не удалось.
    private fun decodeQrImage(base64: String): String? {
        val bytes = try {
            // The text after a "base64," prefix is decoded, or the whole string if that prefix is
            // absent. The MIME decoder skips line breaks inside the data.
            Base64.getMimeDecoder().decode(base64.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            log("payment: qr image is not valid base64")
            return null
        }
        // A null from the decoder and a blank result after trimming are treated differently: only
        // null returns null here.
        return qrDecoder.decode(bytes)?.trim()
            ?: run {
                log("payment: qr image not recognized (${bytes.size} bytes)")
                null
            }
    }

    private fun newRequest(path: String): Request.Builder {
        return Request.Builder()
            .url("$baseUrl$path")
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
    }

    /**
     * Blocking call, so callers wrap it in Dispatchers.IO. use closes the response, and a missing
     * body reads as an empty string.
     */
    private fun execute(request: Request): Pair<Int, String> {
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            response.code to body
        }
    }

    companion object {
        /**
         * Lazy initialization is synchronized by default, so only one default client is built.
         */
        val shared: PodorozhnikLkpClient by lazy { PodorozhnikLkpClient() }

        /**
         * Accepts 16 to 64 ASCII letters or digits and nothing else; a 10-character or hyphenated
         * qrid gives no link.
         */
        private val NSPK_QR_ID = Regex("^[A-Za-z0-9]{16,64}$")

        fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        // Короткая метка формы payload для диагностических логов.
        internal fun describePayload(payload: String?): String {
            if (payload == null) return "(null)"
            if (payload.isBlank()) return "(blank)"
            // Logs at most 20 leading characters plus the host, which is null when the text is not
            // an http(s) URL.
            return "(len=${payload.length}, start=\"${payload.take(20)}\", host=${payload.toHttpUrlOrNull()?.host})"
        }

        // Ссылка qr.nspk.ru/<qrid>, если qrid похож на НСПК-код.
        internal fun sbpLinkFromQrId(qrId: String?): String? =
            qrId?.takeIf { NSPK_QR_ID.matches(it) }?.let { "https://$SBP_PAYLOAD_HOST/$it" }

        // Принимаются только https-ссылки на qr.nspk.ru.
        fun isValidSbpPayload(payload: String): Boolean {
            // The payload is trimmed before parsing, and text that does not parse as a URL is
            // rejected.
            val url = payload.trim().toHttpUrlOrNull() ?: return false
            return url.scheme == "https" && url.host == SBP_PAYLOAD_HOST
        }

        private fun parseJson(body: String): JsonElement? = try {
            // Blank or malformed bodies both give null, so callers test only for null.
            if (body.isBlank()) null else JsonParser.parseString(body)
        } catch (_: Exception) {
            null
        }

        private fun serviceErrors(body: String): List<JsonObject> {
            val obj = parseJson(body)?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
            // Non-object entries in serviceErrors are skipped, and a missing or non-array field
            // gives an empty list.
            return obj["serviceErrors"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?: emptyList()
        }

        /**
         * Ids that are absent or not numbers are dropped rather than failing the whole list.
         */
        internal fun serviceErrorIds(body: String): List<Int> =
            serviceErrors(body).mapNotNull { it["id"]?.takeIf { e -> e.isJsonPrimitive && e.asJsonPrimitive.isNumber }?.asInt }

        /** «userDescription» первой ошибки, где оно непустое. */
        internal fun serviceErrorUserDescription(body: String): String? =
            serviceErrors(body).firstNotNullOfOrNull {
                it["userDescription"]?.takeIf { e -> e.isJsonPrimitive }?.asString?.takeIf { s -> s.isNotBlank() }
            }
    }
}
