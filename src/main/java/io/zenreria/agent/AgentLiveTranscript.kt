/*
 * Streams microphone PCM16 to the server over a WebSocket as base64 JSON chunks and passes each
 * transcription result to onResult. feed averages the input down into pending, and flush sends it
 * in chunks of 100 ms or more. connect, reconnect, stop, close and message handling run on the
 * main looper, and OkHttp callbacks are posted there before they touch state. With a sessionId,
 * audio is dropped until a stt_stream_start with ready arrives, and drops or retryable errors call
 * connect again after a doubling delay, resuming with the last liveId and resumeToken. start must
 * be called first; stop sends stt_stream_stop and closes two seconds later.
 */
package io.zenreria.agent

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Собственное WS-соединение телефона (ws-app) с потоковой транскрибацией.
 * Звук с микрофона децимируется до 16 кГц и уходит чанками по 100 мс
 * (LINEAR16, моно).
 *
 * С sessionId — режим эфира: чанки уходят только после
 * stt_stream_start:ready, обрыв → переподключение с экспоненциальной
 * задержкой и resumeLiveId/resumeToken из последнего stt_stream_start.
 */
class AgentLiveTranscript(
    /** токен берётся заново при каждом подключении */
    private val token: () -> String?,
    private val owner: Int,
    private val company: Int,
    private val sampleRate: Int,
    private val recordingId: String? = null,
    private val sessionId: Long? = null,
    /** (текст, isFinal) для каждого stt_stream_result */
    private val onResult: ((String, Boolean) -> Unit)? = null,
) : WebSocketListener() {

    /**
     * CONNECTING becomes LIVE only in broadcast mode, when ready arrives; reconnect sets
     * RECONNECTING, and fail or a missing token set FAILED, which is final because close runs too.
     */
    enum class State { CONNECTING, LIVE, RECONNECTING, FAILED }

    @Volatile var state: State = State.CONNECTING
        private set
    /** причина последнего сбоя эфира */
    @Volatile var failure: String? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    /**
     * Once set, this is never cleared: connect, reconnect, feed and handle all return early, and
     * the client's executor is shut down, so the instance cannot be started again.
     */
    @Volatile private var closed = false
    /**
     * Blocks reconnects during the 2 s window after stop, so the server's stop reply or socket
     * close is not treated as a drop.
     */
    @Volatile private var stopping = false
    /** в режиме эфира до stt_stream_start:ready чанки не отправляются,
     * буфер сбрасывается */
    @Volatile private var ready: Boolean = (sessionId == null)
    /**
     * These survive reconnects and go into the next stt_stream_start; lastLiveId also decides
     * which devices.live.ended messages count.
     */
    private var lastLiveId: Long? = null
    private var lastResumeToken: String? = null
    /**
     * Successive delays are 2, 4, 8, 16, 30, 30 s; any stt_stream_result resets it to 2 s.
     */
    private var backoffMs = 2000L

    /** 100-мс буфер, чтобы не слать пакеты по 2 байта */
    private val pending = ByteArrayOutputStream()

    private var phase = 0L
    private var sum = 0L
    private var count = 0

    val broadcast get() = sessionId != null
    /**
     * Returns main.post's result, so false means the connect was never queued.
     */
    fun start(): Boolean = main.post { connect() }

    private fun connect() {
        if (closed || stopping) return
        val token = this.token()
        if (token == null) {
            failure = "Нет входа в Zenreria — эфир остановлен. Запись продолжается."
            state = State.FAILED
            close()
            return
        }

        // The API base URL is turned into the WebSocket address: the scheme is switched to ws/wss
        // and the agent path is replaced with /ws-app.
        val wsBase = AgentApi.BASE
            .replace("https://", "wss://")
            .replace("http://", "ws://")
            .replace("/api/desktop-agent/", "/ws-app")
        val req = Request.Builder()
            .url(wsBase)
            .header("Sec-WebSocket-Protocol", "bearer, $token")
            .build()
        val ws = client.newWebSocket(req, this)
        socket = ws
        // Cleared on every broadcast connect, so audio is discarded until this connection is
        // confirmed ready.
        if (broadcast) ready = false
        // OkHttp queues these sends until the handshake finishes, so auth always goes out ahead of
        // the stream start.
        ws.send(JSONObject().put("type", "auth").put("data", JSONObject()
            .put("userId", owner).put("companyId", company).put("token", token)
        ).toString())
        // The resume fields appear only after an earlier stt_stream_start carried liveId and
        // resumeToken.
        ws.send(JSONObject().put("type", "stt_stream_start").put("data", JSONObject()
            .put("pathType", "desktop")
            .put("encoding", "LINEAR16")
            .put("sampleRateHertz", TARGET_RATE)
            .put("numChannels", 1)
            .put("languageCode", "ru-RU")
            .put("interimResults", true)
            .apply { recordingId?.let { put("recordingId", it) } }
            .apply { sessionId?.let { put("sessionId", it) } }
            .apply { lastLiveId?.let { put("resumeLiveId", it) } }
            .apply { lastResumeToken?.let { put("resumeToken", it) } }
        ).toString())
        if (broadcast) {
            // 30 с без готовности слушателя → переподключение
            main.removeCallbacks(notReady)
            main.postDelayed(notReady, 30_000)
        }
    }

    /**
     * Fires 30 s after a broadcast connect if ready never came and forces a reconnect.
     */
    private val notReady = Runnable {
        if (!ready && !closed && !stopping) {
            reconnect()
        }
    }

    /** PCM16 с микрофона; дробная децимация до 16 кГц усреднением. */
    @Synchronized
    fun feed(buf: ByteArray, len: Int) {
        if (closed) return
        var i = 0
        // Reads little-endian 16-bit samples; an odd trailing byte in len is ignored.
        while (i + 1 < len) {
            val s = ((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)).toShort()
            sum += s; count++
            // накопитель фазы: выходной сэмпл = среднее входных с прошлого выхода
            phase += TARGET_RATE
            // At sampleRate 48000, phase gains 16000 per input and reaches 48000 every 3 inputs,
            // so each output is the mean of 3; at 44100, outputs alternate between means of 2 and
            // 3 inputs, averaging 2.75625 inputs each.
            if (phase >= sampleRate) {
                phase -= sampleRate
                // count is at least 1 here because it was just incremented; the mean is written
                // low byte first, matching the input order.
                val avg = (sum / count).toInt()
                pending.write(avg and 0xff)
                pending.write((avg shr 8) and 0xff)
                sum = 0L; count = 0
            }
            i += 2
        }
        // CHUNK_BYTES is 3200; one feed can push pending past it, and the whole buffer then goes
        // out as one message.
        if (pending.size() >= CHUNK_BYTES) flush()
    }

    /** Пока слушатель не готов, буфер сбрасывается, а не копится. */
    @Synchronized private fun flush() {
        if (pending.size() == 0) return
        if (!ready) { pending.reset(); return }
        val b64 = Base64.encodeToString(pending.toByteArray(), Base64.NO_WRAP)
        pending.reset()
        socket?.send(JSONObject()
            .put("type", "stt_stream_data")
            .put("data", JSONObject().put("audio", b64))
            .toString())
    }

    fun stop() {
        if (closed || stopping) return
        stopping = true
        main.removeCallbacks(backoffRunnable)
        main.removeCallbacks(notReady)
        // The final partial chunk under 100 ms is sent before the stop message, if the stream is
        // ready.
        flush()
        socket?.send(JSONObject().put("type", "stt_stream_stop").put("data", JSONObject()).toString())
        // The 2 s delay leaves the server time to send final results before the socket closes.
        main.postDelayed({ close() }, 2000)
    }

    private fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(backoffRunnable)
        main.removeCallbacks(notReady)
        socket?.close(1000, null)
        socket = null
        // After this shutdown the client cannot open sockets, which is why closed is permanent.
        client.dispatcher.executorService.shutdown()
    }

    private fun fail(reason: String) { failure = reason; state = State.FAILED; close() }

    private fun reconnect() {
        if (closed || stopping) return
        ready = false
        state = State.RECONNECTING
        main.removeCallbacks(notReady)
        // cancel drops the socket at once, and clearing socket makes later callbacks from it fail
        // the webSocket != socket check.
        socket?.cancel()
        socket = null
        main.removeCallbacks(backoffRunnable)
        // The delay used now is the current value; only the next attempt waits twice as long.
        main.postDelayed(backoffRunnable, backoffMs)
        backoffMs = minOf(backoffMs * 2, 30_000)
    }

    private val backoffRunnable = Runnable { connect() }

    // ── OkHttp callbacks ────────────────────────────────────────
    override fun onMessage(webSocket: WebSocket, text: String) {
        if (webSocket != socket) return
        // Parsing happens on OkHttp's thread, and text that is not JSON is ignored.
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        val data = message.optJSONObject("data")
        // обработка на главном потоке
        main.post { handle(message.optString("type"), data) }
    }

    private fun handle(type: String, data: JSONObject?) {
        if (closed) return
        when (type) {
            "stt_stream_result" -> {
                backoffMs = 2000L
                val txt = data?.optString("text", "") ?: ""
                onResult?.invoke(txt, data?.optBoolean("isFinal", false) ?: false)
            }
            "stt_stream_quota_warning" -> {
                if (!broadcast) return
                // Only exactly zero ends the broadcast; a missing field gives -1, which is ignored
                // like any positive value.
                val rem = data?.optInt("remainingSec", -1) ?: -1
                if (rem == 0) fail("Средства на эфир закончились. Запись продолжается.")
            }
            "stt_stream_error", "stt_stream_stop" -> {
                // без retryable:true эфир считается остановленным окончательно
                if (broadcast && !stopping) {
                    val retry = data?.optBoolean("retryable", false) ?: false
                    if (retry) reconnect() else fail("Эфир остановлен сервером. Запись продолжается.")
                }
            }
            "stt_stream_start" -> {
                // Both liveId and resumeToken must be present to be stored; a message carrying
                // just one leaves the previous pair in place.
                if (broadcast && data != null) {
                    // liveId+resumeToken запоминаются для переподключения
                    if (data.has("liveId") && data.has("resumeToken")) {
                        lastLiveId = data.getLong("liveId")
                        lastResumeToken = data.getString("resumeToken")
                    }
                    if (data.optBoolean("ready", false)) {
                        // A ready message without liveId ends the broadcast instead of going live.
                        if (!data.has("liveId")) {
                            fail("Эфир этой смены не открылся. Запись продолжается.")
                            return
                        }
                        ready = true; state = State.LIVE
                        failure = null
                        main.removeCallbacks(notReady)
                    }
                }
            }
            "devices.live.ended" -> {
                // учитывается только завершение своего эфира
                if (broadcast && data != null) {
                    val endedId = data.optLong("liveId", -1L)
                    val mine = lastLiveId
                    // Events for other liveIds, or any event before a liveId is known, are
                    // ignored; a timeout reconnects and any other reason ends the broadcast.
                    if (mine == null || endedId != mine) return
                    if (data.optString("reason") == "timeout") {
                        reconnect()
                        return
                    }
                    fail("Эфир завершён. Запись продолжается.")
                }
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // колбэки не-текущего сокета игнорируются
        if (webSocket != socket) return
        main.post {
            // Without a sessionId a failure closes permanently, leaving state and failure
            // unchanged.
            if (broadcast) reconnect()
            else close()
        }
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket != socket) return
        main.post {
            // Without a sessionId, a server-side close does nothing here.
            if (broadcast && !stopping) reconnect()
        }
    }

    private companion object {
        const val TARGET_RATE = 16000
        /**
         * 16000 samples/s × 2 bytes ÷ 10 = 3200 bytes, which is 1600 samples, or 100 ms.
         */
        const val CHUNK_BYTES = TARGET_RATE * 2 / 10   // 100 мс
    }
}
