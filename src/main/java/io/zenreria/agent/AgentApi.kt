/*
 * Wraps the desktop-agent HTTP API: it builds route URLs, sends JSON or streamed multipart
 * requests over HttpURLConnection, and unwraps a success/data envelope. Every call goes through
 * perform, which passes the status, body and Retry-After header to parse. parse either returns the
 * data object or throws AgentApiException with a readable message from humanMessage. request runs
 * on a shared pool and delivers a Result on the main looper, while send and upload block the
 * caller.
 */
package io.zenreria.agent

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

object AgentApi {
    /**
     * Routes are appended directly after the trailing slash, with no separator added. The system
     * property zenreria.api.base points a run or a test at another server.
     */
    val BASE: String get() = System.getProperty("zenreria.api.base") ?: BuildConfig.AGENT_API_BASE

    /**
     * Used for both the connect and read timeouts in perform.
     */
    private const val TIMEOUT_MS = 40_000

    /**
     * Shared by all request calls: at most four run at once and the rest wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(4)

    private val OFFLINE =
        "Нет интернета. Записи сохраняются на телефоне и отправятся, когда появится сеть."

    private val FALLBACK =
        "Сервер не подтвердил запрос. Проверьте подключение и вход."

    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    // region URL and errors

    /** Адрес маршрута; запрос без значений вообще не получает знака вопроса. */
    fun url(route: String, query: Map<String, String>? = null): String {
        // Each key and value is encoded separately, so mapOf("q" to "a b") gives q=a%20b.
        val qs = query?.entries?.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        // A null or empty map adds no query string at all.
        return BASE + route + if (qs.isNullOrEmpty()) "" else "?$qs"
    }

    /** Пробел кодируется как %20, а не как плюс. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // endregion

    // region Конверт

    /** Разбор конверта в полезную нагрузку либо понятная ошибка. Без сети. */
    fun parse(status: Int, body: String, retryAfter: String?): JSONObject {
        // An empty or unparsable body becomes an empty object, so it falls through to the error
        // path with no code or message.
        val root = try {
            JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        // Success needs both a 2xx status and success set to true, so a 2xx reply without that
        // flag still throws. A missing data field yields an empty payload.
        if (status in 200..299 && root.optBoolean("success", false)) {
            return root.optJSONObject("data") ?: JSONObject()
        }
        val error = root.optJSONObject("error")
        // A code inside the nested error object takes precedence over a top-level code.
        val code = error?.stringOrNull("code") ?: root.stringOrNull("code")
        // Messages are looked up in this order: top-level message, then error.message, then a
        // top-level error string.
        val raw = root.stringOrNull("message")
            ?: error?.stringOrNull("message")
            ?: root.stringOrNull("error")
        // Retry-After is kept only when it is numeric: " 30 " becomes 30.0, and a date form
        // becomes null.
        throw AgentApiException(status, code, humanMessage(status, raw), retryAfter?.trim()?.toDoubleOrNull())
    }

    // endregion

    // region Сеть

    /** Фоновый запрос с JSON-ответом; completion на главном потоке. */
    fun request(
        route: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        query: Map<String, String>? = null,
        completion: (Result<JSONObject>) -> Unit,
    ) {
        // Everything in this block, including the account check, runs on a pool thread. Only
        // completion moves to the main thread.
        executor.execute {
            val outcome = try {
                Result.success(perform(url(route, query), method, body, token))
            } catch (failure: AgentApiException) {
                logFailure(method, route, "HTTP ${failure.status} ${failure.code ?: ""}")
                Result.failure(failure)
            } catch (failure: IOException) {
                logFailure(method, route, failure.javaClass.simpleName)
                // Any I/O failure, such as a timeout or no connectivity, is reported with status 0
                // and the offline text.
                Result.failure(AgentApiException(0, null, OFFLINE, null))
            } catch (failure: Exception) {
                logFailure(method, route, failure.javaClass.simpleName)
                Result.failure(AgentApiException(0, null, FALLBACK, null))
            }
            // Сервер сообщил о закрытом аккаунте: закрываем его с текстом ошибки.
            if (token != null && AgentRuntime.isAccountClosed(outcome.exceptionOrNull())) {
                AgentRuntime.closeAccount(token, outcome.exceptionOrNull()?.message ?: FALLBACK)
            }
            main.post { completion(outcome) }
        }
    }

    private fun logFailure(method: String, route: String, reason: String) {
        // Маршрут без строки запроса: её значения не попадают в журнал.
        Log.w("ZenreriaAgent", "$method ${route.substringBefore('?')} failed: $reason")
    }

    /** Блокирующий запрос для фоновых потоков. */
    fun send(route: String, method: String, body: JSONObject?, token: String): JSONObject =
        blocking { perform(url(route), method, body, token) }

    /** multipart стримом с диска: аудио не нужно целиком держать в памяти. */
    fun upload(route: String, file: File, token: String): JSONObject = blocking {
        val boundary = "Zenreria-${UUID.randomUUID()}"
        val head = multipartHead(boundary).toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

        // body is null, so perform writes no JSON. The callback writes the multipart stream after
        // the headers are set and before the response code is read.
        perform(url(route), "POST", null, token) { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must match the bytes written exactly: head plus file size plus
            // tail.
            connection.setFixedLengthStreamingMode(head.size + file.length() + tail.size)
            connection.outputStream.use { out ->
                out.write(head)
                file.inputStream().use { it.copyTo(out) }
                out.write(tail)
            }
        }
    }

    // endregion

    // region Детали

    /** Шапка файла-части; не отображается пользователю. */
    fun multipartHead(boundary: String): String =
        "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n"

    /**
     * Only IOException is turned into the offline error. AgentApiException is rethrown as is, and
     * other exceptions pass through unchanged.
     */
    private fun blocking(action: () -> JSONObject): JSONObject {
        return try {
            action()
        } catch (failure: AgentApiException) {
            throw failure
        } catch (_: IOException) {
            throw AgentApiException(0, null, OFFLINE, null)
        }
    }

    /**
     * Сообщение с кириллицей показывается как есть; иначе текст
     * подбирается по статусу ответа.
     */
    fun humanMessage(status: Int, raw: String?): String {
        // Text containing Cyrillic letters is returned unchanged, whatever the status.
        if (raw != null && raw.any { ch -> ch in 'А'..'я' || ch == 'ё' || ch == 'Ё' }) return raw
        return when {
            // This matches only this exact server text on a 400. Other 400 messages get the
            // generic text.
            status == HttpURLConnection.HTTP_BAD_REQUEST && raw == "Invalid or expired code" ->
                "Код неверный, истёк или уже использован. Запросите новый."
            // For example, status 401 with raw "Unauthorized" has no Cyrillic letters, so it maps
            // to the sign-in-again message.
            status == HttpURLConnection.HTTP_UNAUTHORIZED -> "Вход устарел. Войдите снова."
            status == HttpURLConnection.HTTP_FORBIDDEN ->
                "Нет доступа. Обратитесь к администратору компании."
            status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "Файл слишком большой для отправки."
            status == 429 ->
                "Слишком много запросов. Повторим чуть позже."
            status in 500..599 ->
                "Сервер Zenreria временно недоступен. Записи сохраняются на телефоне и отправятся позже."
            else -> FALLBACK
        }
    }

    private fun perform(
        address: String,
        method: String,
        body: JSONObject?,
        token: String?,
        upload: ((HttpURLConnection) -> Unit)? = null,
    ): JSONObject {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // The JSON body is written before responseCode is read, because reading the status
            // commits the request.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            upload?.invoke(connection)

            val status = connection.responseCode
            // Error bodies come from errorStream, which can be null. In that case the text is
            // empty and parse reports by status alone.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return parse(status, text, connection.getHeaderField("Retry-After"))
        } finally {
            // This runs on success and on any exception, so the connection is released even when
            // parse throws.
            connection.disconnect()
        }
    }

    // endregion
}

/** JSONObject.opt returns JSON null as the platform's NULL sentinel. */
fun JSONObject.stringOrNull(key: String): String? = opt(key) as? String

/**
 * A numeric string gives null, and a fractional number is truncated toward zero.
 */
fun JSONObject.intOrNull(key: String): Int? = (opt(key) as? Number)?.toInt()
