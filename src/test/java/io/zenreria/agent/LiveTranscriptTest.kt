/*
 * Runs AgentLiveTranscript against a MockWebServer that upgrades every request to a WebSocket, so
 * the test reads each JSON message the phone sends and writes the server's events itself. Opened
 * sockets go into sockets for the test to take in order, and into opened so close can shut them
 * all. Every text frame is parsed into received. pump advances the main looper in 50 ms steps,
 * with short real sleeps, for at most ten real seconds. next consumes received until a message of
 * the wanted type arrives.
 */
package io.zenreria.agent

import android.os.Looper
import android.util.Base64
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live stream against a scripted /ws-app, so each server message is the test's to choose. */
@RunWith(RobolectricTestRunner::class)
class LiveTranscriptTest {
    private val server = MockWebServer()
    /**
     * Blocking queues hand sockets and messages over from the server's threads to the test thread.
     */
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * Filled from server threads while close iterates it on the test thread.
     */
    private val opened = java.util.concurrent.CopyOnWriteArrayList<WebSocket>()

    @Before
    fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.add(webSocket)
                    opened.add(webSocket)
                }
                override fun onMessage(webSocket: WebSocket, text: String) { received.add(JSONObject(text)) }
            })
        }
        server.start()
        // Points the app's API base at this server, so the live socket connects here.
        System.setProperty("zenreria.api.base", server.url("/api/desktop-agent/").toString())
    }

    @After
    fun close() {
        // 1000 is the normal-closure code.
        opened.forEach { it.close(1000, null) }
        server.shutdown()
    }

    private fun pump(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The phone's clock runs ten times faster here, so the reconnection delays pass quickly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Real sleep gives the socket threads time to deliver frames between looper steps.
            Thread.sleep(5)
        }
    }

    /** The next message of this type that the phone sent; others before it are skipped. */
    private fun next(type: String): JSONObject {
        var found: JSONObject? = null
        pump {
            // Messages of other types are polled and dropped, so a later next can't see them.
            while (found == null) {
                val message = received.poll() ?: break
                // Returns the message's data object, not the whole envelope.
                if (message.getString("type") == type) found = message.getJSONObject("data")
            }
            found != null
        }
        return found!!
    }

    /**
     * Wraps the data in the same {type, data} envelope the phone uses.
     */
    private fun WebSocket.event(type: String, data: JSONObject) = send(JSONObject().put("type", type).put("data", data).toString())

    @Test
    fun audioIsAveragedDownTo16kHzInTenthSecondChunks() {
        val live = AgentLiveTranscript({ "tok" }, 7, 3, 48_000, recordingId = "r")
        live.start()
        // The token from the supplier goes out in auth before the stream start, which carries
        // recordingId.
        assertEquals("tok", next("auth").getString("token"))
        assertEquals("r", next("stt_stream_start").getString("recordingId"))
        // Every three input samples (0, 300, 600) make one output sample of 300.
        val pcm = ByteArray(9_600) { i -> (((i / 2) % 3) * 300).let { if (i % 2 == 0) it and 0xff else it shr 8 }.toByte() }
        // 9,600 bytes are 4,800 samples, a tenth of a second at 48 kHz.
        live.feed(pcm, pcm.size)
        val audio = Base64.decode(next("stt_stream_data").getString("audio"), Base64.DEFAULT)
        // 1,600 output samples are 3,200 bytes, the same tenth of a second at 16 kHz.
        assertEquals(3_200, audio.size)
        // Each output sample, read low byte first, is 300.
        assertTrue((0 until 1_600).all { (audio[2 * it].toInt() and 0xff) or (audio[2 * it + 1].toInt() shl 8) == 300 })
        live.stop()
        next("stt_stream_stop")
    }

    @Test
    fun broadcastGoesLiveReconnectsWithItsResumeTokenAndEnds() {
        // Here sessionId, not recordingId, goes into the stream start.
        val live = AgentLiveTranscript({ "tok" }, 7, 3, 16_000, sessionId = 5)
        live.start()
        assertEquals(5, next("stt_stream_start").getLong("sessionId"))
        // The state stays CONNECTING until the server's "ready" reply.
        assertEquals(AgentLiveTranscript.State.CONNECTING, live.state)
        val first = sockets.take()
        // "ready" moves the state to LIVE, and the liveId and resumeToken are kept for
        // reconnection.
        first.event("stt_stream_start", JSONObject().put("ready", true).put("liveId", 42).put("resumeToken", "r1"))
        pump { live.state == AgentLiveTranscript.State.LIVE }
        // A retryable error moves the state to RECONNECTING and opens a new socket whose start
        // carries resumeLiveId 42 and token "r1".
        first.event("stt_stream_error", JSONObject().put("retryable", true))
        pump { live.state == AgentLiveTranscript.State.RECONNECTING }
        val resumed = next("stt_stream_start")
        assertEquals(42, resumed.getLong("resumeLiveId"))
        assertEquals("r1", resumed.getString("resumeToken"))
        val second = sockets.take()
        second.event("stt_stream_start", JSONObject().put("ready", true).put("liveId", 42))
        pump { live.state == AgentLiveTranscript.State.LIVE }
        // After an ended event and a zero-seconds quota warning the state is FAILED, with a
        // message that the broadcast funds ran out while recording continues.
        second.event("devices.live.ended", JSONObject().put("liveId", 7).put("reason", "manual"))
        second.event("stt_stream_quota_warning", JSONObject().put("remainingSec", 0))
        pump { live.state == AgentLiveTranscript.State.FAILED }
        assertEquals("Средства на эфир закончились. Запись продолжается.", live.failure)
    }
}
