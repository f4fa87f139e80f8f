/*
 * Stand-in for the desktop-agent API server (the product's own backend, which can't be had here):
 * a small working replacement on loopback, written from the app's calls alone. OkHttp's
 * MockWebServer does the HTTP and WebSocket work. It answers in the envelope AgentApi.parse reads
 * (success/data, or error {code, message} with the HTTP status), from what the app sent before.
 * Accounts, pages, boards, deals and context options come from stubs/accounts.json; mail is a
 * line on the console (and kept in `mails` for the tests); speech recognition and analysis are
 * plain stand-ins that say what they received.
 */
package io.zenreria.agent.stubs

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * dispatch hands /ws-app upgrades to a LiveSession and runs every other request through route
 * under the dispatcher's lock, so the code, token, challenge and recording maps change one request
 * at a time. A returned object becomes the success envelope and a thrown Failure the error one,
 * with Retry-After only on the mail rate limit. Mailed codes go out at most once a minute per
 * purpose and email, and one matching check uses each up. Recordings are registered under a
 * lowercase UUID first, and finish passes only when the client's segment count equals the distinct
 * indexes stored.
 */
class AgentApiStub(data: File = File("stubs/accounts.json")) : Dispatcher() {
    class Failure(val status: Int, val code: String, override val message: String, val retryAfter: Long? = null) :
        Exception(message)

    class Account(val json: JSONObject) {
        val email: String get() = json.getString("email")
        val employee: Int get() = json.getInt("employee")
        val company: Int get() = json.getInt("company")
        var deletionPending: Boolean
            get() = json.optBoolean("deletionPending")
            set(value) { json.put("deletionPending", value) }
        var theme = JSONObject()
        var destination = JSONObject()
        fun user() = JSONObject().put("id", employee).put("companyId", company).put("email", email)
    }

    class Recording(val id: String, val account: Account, val body: JSONObject, val kind: String) {
        var context: JSONObject? = body.optJSONObject("context")
        var destination: JSONObject? = body.optJSONObject("destination")
        val segments = sortedMapOf<Int, ByteArray>()
        var transcript: String? = null
        var finished = false
        val createdAt: String = Instant.now().toString()
        val title: String get() = context?.optString("title")?.takeIf { it.isNotEmpty() } ?: "Запись ${id.take(8)}"
        fun summary() = JSONObject().put("id", id).put("title", title).put("kind", kind)
            .put("createdAt", createdAt).put("segments", segments.size).put("finished", finished)
    }

    private val root = JSONObject(data.readText())
    private val accounts = root.getJSONArray("accounts").let { list -> (0 until list.length()).map { Account(list.getJSONObject(it)) } }.toMutableList()
    private val codes = mutableMapOf<String, String>()
    private val codeSentAt = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, Account>()
    /** Tokens past their lifetime: refused by the API, still good for auth/refresh. */
    private val expired = mutableSetOf<String>()
    private val challenges = mutableMapOf<String, Pair<Account, String>>()
    private val restorations = mutableMapOf<String, Pair<Account, String?>>()
    private val returnTokens = mutableMapOf<String, Account>()
    private val recordings = linkedMapOf<String, Recording>()
    private val ids = AtomicLong(100)
    /** The last mail sent to each address: what a person would read in the mailbox. */
    val mails = mutableMapOf<String, String>()
    /** Recordings' received segments and their sha256, for the start command and the tests. */
    val received: Map<String, Recording> get() = synchronized(this) { recordings.toMap() }

    // region Helpers

    private fun mail(email: String, text: String) {
        mails[email] = text
        System.err.println("[stub mail] to $email: $text")
    }

    private fun code(): String = (100_000 + (Math.random() * 900_000).toInt()).toString()
    private fun secret(): String = Base64.encodeToString(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) },
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun expires(minutes: Long) = Instant.now().plusSeconds(minutes * 60).toString()
    fun account(email: String?) = accounts.firstOrNull { it.email.equals(email?.trim(), true) }

    /** Every token issued so far outlives its lifetime, as after a long pause. */
    fun expireTokens() = synchronized(this) { expired += tokens.keys }

    private fun sendCode(key: String, email: String, purpose: String): JSONObject {
        val last = codeSentAt[key]
        val now = System.currentTimeMillis()
        if (last != null && now - last < 60_000) {
            throw Failure(429, "RATE_LIMITED", "Too many requests", (60_000 - (now - last)) / 1000 + 1)
        }
        val code = code()
        codes[key] = code
        codeSentAt[key] = now
        mail(email, "$purpose: $code")
        return JSONObject().put("expiresAt", expires(10))
    }

    private fun takeCode(key: String, code: String?) {
        if (code == null || codes[key] != code.trim()) throw Failure(400, "INVALID_CODE", "Invalid or expired code")
        codes.remove(key)
    }

    private fun signIn(account: Account): JSONObject {
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = account
        return JSONObject().put("token", token).put("user", account.user())
    }

    /** What a correct first factor gets: a restoration, an MFA challenge or a token. */
    private fun afterFirstFactor(account: Account): JSONObject {
        if (account.deletionPending) {
            val challenge = secret()
            val mfa = if (account.json.optBoolean("mfa")) code().also { mail(account.email, "Код подтверждения: $it") } else null
            restorations[challenge] = account to mfa
            return JSONObject().put("mfaRequired", mfa != null).put("restoration", JSONObject()
                .put("challenge", challenge).put("email", account.email).put("deletionScheduledAt", expires(30L * 24 * 60)))
        }
        if (account.json.optBoolean("mfa")) {
            val challenge = secret()
            val code = code()
            challenges[challenge] = account to code
            mail(account.email, "Код двухэтапного входа: $code")
            return JSONObject().put("mfaRequired", true).put("challenge", challenge)
                .put("signature", "sig-" + sha256(challenge.toByteArray()).take(16)).put("expiresAt", expires(5))
        }
        return signIn(account)
    }

    private fun bearer(request: RecordedRequest, allowClosed: Boolean = false): Account {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token]?.takeIf { token !in expired } ?: throw Failure(401, "UNAUTHORIZED", "Unauthorized")
        if (account.deletionPending && !allowClosed) throw Failure(403, "ACCOUNT_DELETION_PENDING", "Account deletion pending")
        return account
    }

    private fun recording(account: Account, id: String): Recording {
        val uuid = id.removePrefix("ar:").lowercase()
        return recordings[uuid]?.takeIf { it.account == account } ?: throw Failure(404, "NOT_FOUND", "Recording not found")
    }

    private fun page(items: List<JSONObject>, request: RecordedRequest, field: String = "name"): JSONObject {
        val search = request.requestUrl?.queryParameter("search").orEmpty()
        val offset = request.requestUrl?.queryParameter("offset")?.toIntOrNull() ?: 0
        val found = items.filter { it.optString(field).contains(search, true) }
        val page = found.drop(offset).take(PAGE)
        return JSONObject().put("items", JSONArray(page)).put("total", found.size)
            .apply { if (offset + PAGE < found.size) put("nextOffset", offset + PAGE) }
    }

    private fun list(name: String) = root.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    // endregion

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/ws-app") return MockResponse().withWebSocketUpgrade(LiveSession())
        return try {
            val data = synchronized(this) { route(request.method.orEmpty(), path.removePrefix(PREFIX), request) }
            json(200, JSONObject().put("success", true).put("data", data))
        } catch (failure: Failure) {
            json(failure.status, JSONObject().put("success", false)
                .put("error", JSONObject().put("code", failure.code).put("message", failure.message)))
                .apply { failure.retryAfter?.let { setHeader("Retry-After", it.toString()) } }
        }
    }

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun route(method: String, route: String, request: RecordedRequest): JSONObject {
        val body = if (request.bodySize > 0 && request.getHeader("Content-Type") == "application/json") {
            JSONObject(request.body.clone().readUtf8())
        } else JSONObject()
        val parts = route.split('/')
        return when ("$method ${parts.first()}/${parts.getOrElse(1) { "" }}") {
            "POST auth/request" -> {
                val account = account(body.optString("email")) ?: throw Failure(404, "NOT_FOUND", "Account not found")
                sendCode("login:${account.email}", account.email, "Код входа")
            }
            "POST auth/verify" -> {
                val account = account(body.optString("email")) ?: throw Failure(400, "INVALID_CODE", "Invalid or expired code")
                takeCode("login:${account.email}", body.stringOrNull("code"))
                afterFirstFactor(account)
            }
            "POST auth/password" -> {
                val account = account(body.optString("email"))
                if (account == null || account.json.optString("password") != body.optString("password")) {
                    throw Failure(400, "INVALID_CREDENTIALS", "Invalid email or password")
                }
                afterFirstFactor(account)
            }
            "POST auth/mfa" -> {
                val (account, code) = challenges[body.optString("challenge")]
                    ?: throw Failure(400, "MFA_SESSION_DEAD", "MFA session expired")
                if (body.optString("code") != code) throw Failure(400, "MFA_INVALID", "Invalid code")
                challenges.remove(body.optString("challenge"))
                signIn(account)
            }
            "POST auth/restore" -> {
                val (account, code) = restorations[body.optString("challenge")]
                    ?: throw Failure(400, "RESTORATION_SESSION_DEAD", "Restoration expired")
                if (code != null && body.optString("code") != code) throw Failure(400, "MFA_INVALID", "Invalid code")
                restorations.remove(body.optString("challenge"))
                account.deletionPending = false
                signIn(account)
            }
            "POST auth/register" -> {
                val email = body.optString("email").trim()
                if (parts.getOrNull(2) == "request") {
                    if (account(email) != null) throw Failure(409, "EMAIL_TAKEN", "Email already registered")
                    sendCode("register:$email", email, "Код регистрации")
                } else {
                    if (!body.optBoolean("acceptTerms")) throw Failure(400, "TERMS_REQUIRED", "Terms must be accepted")
                    takeCode("register:$email", body.stringOrNull("code"))
                    val account = Account(JSONObject().put("email", email).put("password", body.optString("password"))
                        .put("name", body.optString("name")).put("employee", ids.incrementAndGet())
                        .put("company", ids.incrementAndGet()).put("companyName", body.optString("companyName", body.optString("name")))
                        .put("devices", JSONArray()))
                    accounts += account
                    signIn(account)
                }
            }
            "POST auth/refresh" -> {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                // The old token stays good until it expires, as requests may still be on their way with it.
                val account = tokens[token] ?: throw Failure(401, "UNAUTHORIZED", "Unauthorized")
                if (account.deletionPending) throw Failure(403, "ACCOUNT_DELETION_PENDING", "Account deletion pending")
                signIn(account)
            }
            "POST auth/deletion-return" -> {
                val token = body.optString("token")
                val account = returnTokens[token] ?: throw Failure(404, "RETURN_LINK_INVALID", "Return link is invalid")
                if (parts.getOrNull(2) == "confirm") {
                    returnTokens.remove(token)
                    account.deletionPending = false
                    JSONObject().put("email", account.email).put("restoredAt", Instant.now().toString())
                } else JSONObject().put("email", account.email).put("name", account.json.optString("name"))
            }
            "GET account/deletion", "POST account/deletion" -> {
                val account = bearer(request)
                when (parts.getOrNull(2)) {
                    "plan" -> JSONObject().put("email", account.email)
                        .put("recordings", recordings.values.count { it.account == account })
                        .put("graceDays", 30)
                    "request" -> sendCode("delete:${account.email}", account.email, "Код удаления аккаунта")
                    else -> {
                        takeCode("delete:${account.email}", body.stringOrNull("code"))
                        account.deletionPending = true
                        tokens.values.removeAll { it == account }
                        val link = secret()
                        returnTokens[link] = account
                        mail(account.email, "Аккаунт удаляется. Вернуть: https://app.fieldnote.example/account/return-deletion#$link")
                        JSONObject().put("email", account.email).put("deletionScheduledAt", expires(30L * 24 * 60))
                    }
                }
            }
            "GET recorder/profile" -> {
                val account = bearer(request)
                JSONObject()
                    .put("employee", JSONObject().put("id", account.employee).put("email", account.email).put("name", account.json.optString("name")))
                    .put("company", JSONObject().put("id", account.company).put("name", account.json.optString("companyName")))
                    .put("devices", account.json.optJSONArray("devices") ?: JSONArray())
            }
            "GET recorder/preferences", "PATCH recorder/preferences" -> {
                val account = bearer(request)
                if (method == "PATCH") {
                    body.optJSONObject("destination")?.let { account.destination = it } ?: run { account.theme = body }
                }
                JSONObject().put("theme", account.theme).put("destination", account.destination)
            }
            "GET recorder/destinations" -> {
                bearer(request)
                page(list(if (parts.getOrNull(2) == "boards") "boards" else "pages"), request)
            }
            "GET recorder/deals" -> page(list("deals").also { bearer(request) }, request)
            "GET recorder/context-options" -> page(list("contextOptions").also { bearer(request) }, request)
            "POST recorder/recordings", "PATCH recorder/recordings" -> recordings(method, parts, body, request)
            "GET recorder/history", "DELETE recorder/history" -> history(method, parts, request)
            else -> throw Failure(404, "NOT_FOUND", "No route $method $route")
        }
    }

    private fun recordings(method: String, parts: List<String>, body: JSONObject, request: RecordedRequest): JSONObject {
        val account = bearer(request)
        if (parts.size == 2) return register(account, body)
        val recording = recording(account, parts[2])
        return when (parts.getOrNull(3)) {
            "context" -> JSONObject().put("context", body.also { recording.context = it })
            "destination" -> JSONObject().put("destination", body.also { recording.destination = it })
            "segments" -> {
                val bytes = multipartFile(request)
                val index = parts.getOrNull(4)?.toIntOrNull() ?: throw Failure(400, "BAD_INDEX", "Bad segment index")
                recording.segments[index] = bytes
                JSONObject().put("index", index).put("sha256", sha256(bytes))
            }
            "finish" -> {
                if (body.optInt("segments", -1) != recording.segments.size) {
                    throw Failure(409, "SEGMENTS_MISSING", "Expected ${body.optInt("segments")} segments, received ${recording.segments.size}")
                }
                recording.finished = true
                val mode = body.optJSONObject("transcript")?.optString("mode")
                val bytes = recording.segments.values.sumOf { it.size }
                // Speech recognition stand-in: says what it received.
                val text = "Расшифровка-заглушка: ${recording.segments.size} отрезков, $bytes байт звука."
                if (mode != null) recording.transcript = text
                JSONObject().put("accepted", true).apply {
                    when (mode) {
                        "now" -> put("transcript", JSONObject().put("status", "ready").put("text", text))
                        "queue" -> put("transcript", JSONObject().put("status", "queued"))
                    }
                }
            }
            else -> throw Failure(404, "NOT_FOUND", "No route")
        }
    }

    private fun register(account: Account, body: JSONObject): JSONObject {
        val id = body.optString("id").lowercase()
        if (!UUID_PATTERN.matches(id)) throw Failure(400, "BAD_ID", "Recording id must be a UUID")
        val mode = body.optString("mode")
        val now = Instant.now()
        val maxSeconds = when (mode) {
            "work" -> 300
            "device" -> {
                val devices = account.json.optJSONArray("devices") ?: JSONArray()
                val device = (0 until devices.length()).map { devices.getJSONObject(it) }
                    .firstOrNull { it.optInt("id") == body.optInt("deviceId", -1) }
                    ?: throw Failure(403, "DEVICE_UNAVAILABLE", "Device unavailable")
                if (device.optString("reason") == "device_inactive") throw Failure(403, "DEVICE_INACTIVE", "Device inactive")
                val paid = device.stringOrNull("paidUntil")?.let { Instant.parse(it).epochSecond - now.epochSecond }
                when {
                    device.optString("billingMode") == "minutes" -> 24 * 3600
                    paid != null && paid > 0 -> minOf(paid, 24L * 3600).toInt()
                    else -> throw Failure(403, "DEVICE_EXPIRED", "Device access expired")
                }
            }
            else -> throw Failure(400, "BAD_MODE", "Unknown mode")
        }
        val kind = when {
            body.optString("captureMode") == "shift" -> "shift"
            mode == "device" -> "meeting"
            else -> "dictation"
        }
        val recording = recordings.getOrPut(id) { Recording(id, account, body, kind) }
        if (recording.account != account) throw Failure(409, "ID_TAKEN", "Recording id taken")
        return JSONObject().put("id", id).put("title", recording.title).put("maxSeconds", maxSeconds)
            .put("serverTime", now.toString()).put("captureUntil", now.plusSeconds(maxSeconds.toLong()).toString())
            .apply { if (mode == "device" && body.optBoolean("realtime")) put("sessionId", ids.incrementAndGet()) }
    }

    private fun history(method: String, parts: List<String>, request: RecordedRequest): JSONObject {
        val account = bearer(request)
        if (parts.size == 2) {
            val kind = request.requestUrl?.queryParameter("kind")
            val mine = recordings.values.filter { it.account == account && (kind == null || it.kind == kind) }
            return page(mine.reversed().map { it.summary() }, request, "title")
        }
        val recording = recording(account, parts[2])
        if (method == "DELETE") {
            recordings.remove(recording.id)
            return JSONObject().put("deleted", true)
        }
        return when (parts.getOrNull(3)) {
            null -> recording.summary().put("context", recording.context).put("destination", recording.destination)
                .put("transcript", recording.transcript)
            "analysis" -> JSONObject().put("status", "ready").put("summary",
                "Анализ-заглушка: ${recording.title}; заметка: ${recording.context?.optString("note").orEmpty()}")
            "peaks" -> {
                val buckets = request.requestUrl?.queryParameter("buckets")?.toIntOrNull()?.coerceIn(1, 2000) ?: 200
                val audio = recording.segments.values.fold(ByteArray(0)) { all, part -> all + part }
                val size = maxOf(1, (audio.size + buckets - 1) / buckets)
                JSONObject().put("peaks", JSONArray((0 until buckets).map { bucket ->
                    val slice = audio.drop(bucket * size).take(size)
                    (slice.maxOfOrNull { kotlin.math.abs(it.toInt()) } ?: 0) / 128.0
                }))
            }
            else -> throw Failure(404, "NOT_FOUND", "No route")
        }
    }

    private fun multipartFile(request: RecordedRequest): ByteArray {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: throw Failure(400, "BAD_UPLOAD", "Multipart body required")
        val raw = request.body.clone().readByteArray()
        val text = String(raw, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: throw Failure(400, "BAD_UPLOAD", "No file part")
        val end = text.lastIndexOf("\r\n--$boundary--").takeIf { it > start } ?: throw Failure(400, "BAD_UPLOAD", "Unterminated body")
        return raw.copyOfRange(start + 4, end)
    }

    /** The phone's /ws-app: auth, then live speech-to-text with a stand-in recognizer. */
    private inner class LiveSession : WebSocketListener() {
        private var account: Account? = null
        private var bytes = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val data = message.optJSONObject("data") ?: JSONObject()
            when (message.optString("type")) {
                "auth" -> {
                    val known = synchronized(this@AgentApiStub) { tokens[data.optString("token")] }
                    if (known == null || known.employee != data.optInt("userId") || known.company != data.optInt("companyId")) {
                        webSocket.close(4001, "unauthorized")
                    } else account = known
                }
                "stt_stream_start" -> {
                    if (account == null) return run { webSocket.close(4001, "unauthorized") }
                    webSocket.send(event("stt_stream_start", JSONObject().put("ready", true).put("liveId", ids.incrementAndGet())
                        .apply { if (data.has("sessionId")) put("resumeToken", secret()) }))
                }
                "stt_stream_data" -> {
                    bytes += Base64.decode(data.optString("audio"), Base64.DEFAULT).size
                    webSocket.send(result(false))
                }
                "stt_stream_stop" -> webSocket.send(result(true))
            }
        }

        // 16 kHz mono LINEAR16: 32 bytes a millisecond.
        private fun result(final: Boolean) = event("stt_stream_result", JSONObject()
            .put("text", "Живой текст-заглушка: ${bytes / 32} мс звука").put("isFinal", final))

        private fun event(type: String, data: JSONObject) = JSONObject().put("type", type).put("data", data).toString()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }

    companion object {
        const val PREFIX = "/api/desktop-agent/"
        private const val PAGE = 20
        private val UUID_PATTERN = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun JSONObject.stringOrNull(key: String): String? = opt(key) as? String

        /** Starts the stand-in on loopback and points the app's AgentApi.BASE at it. */
        fun start(stub: AgentApiStub = AgentApiStub()): MockWebServer {
            val server = MockWebServer()
            server.dispatcher = stub
            server.start(java.net.InetAddress.getLoopbackAddress(), 0)
            System.setProperty("zenreria.api.base", server.url(PREFIX).toString())
            return server
        }
    }
}
