/*
 * Records live sessions through the bridge and checks how each one ends. The endings covered are
 * delivery to the stub server, saving offline and sending later, a stop from the notification, a
 * paid limit, an unplugged input, a call and low storage. Each test starts the app, signs in and
 * usually listens for an event such as recordingStopped before acting. It then waits on the queue,
 * the events or the recorder's snapshot. The job in AgentRuntime.jobs holds the stopReason the
 * tests compare.
 */
package io.zenreria.agent

import android.app.NotificationManager
import android.media.AudioManager
import io.zenreria.agent.stubs.AgentApiStub
import io.zenreria.agent.stubs.Storage
import io.zenreria.agent.stubs.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingTest : AppTest() {
    @Test
    fun workRecordingIsUploadedAndDelivered() {
        start()
        signIn()
        // Listening before start makes sure the stop event is captured.
        web.listen("recordingStopped")
        val started = ok(web.call("start", options("mode" to "work", "inputId" to "builtin", "transcriptMode" to "now")))
        val id = started.getJSONObject("recording").getString("id")
        web.wait(1.5)
        ok(web.call("stop"))
        web.waitUntil { queue().optJSONObject(0)?.optString("deliveryState") == "delivered" }
        val job = queue().getJSONObject(0)
        assertEquals(id, job.getString("id"))
        val recording = stub.received.getValue(id)
        // A 1.5-second recording fits in one segment, and the checksum of the bytes the server
        // received matches the one stored on the job.
        assertEquals(1, recording.segments.size)
        assertEquals(AgentApiStub.sha256(recording.segments.getValue(0)),
            AgentRuntime.jobs.get(id)!!.segments.single().sha256)
        assertEquals(id, web.events.single { it.getString("event") == "recordingStopped" }.getJSONObject("data").getString("id"))
    }

    @Test
    fun offlineRecordingIsRegisteredWhenTheNetworkReturns() {
        start()
        signIn()
        WebLayer.setOnline(app, false)
        val id = ok(web.call("start", options("mode" to "work", "inputId" to "builtin"))).getJSONObject("recording").getString("id")
        web.wait(1.0)
        ok(web.call("stop"))
        web.wait(0.5)
        // While offline, the stopped recording stays saved and nothing reaches the server;
        // registration waits for the network, and its body then carries startedAt.
        assertEquals("saved", deliveryState(id))
        assertEquals(null, stub.received[id])
        WebLayer.setOnline(app, true)
        web.waitUntil { deliveryState(id) == "delivered" }
        assertTrue(stub.received.getValue(id).body.has("startedAt"))
    }

    @Test
    fun notificationStopActionStopsTheRecording() {
        start()
        signIn()
        web.listen("recordingStopped")
        ok(web.call("start", options("mode" to "work", "inputId" to "builtin")))
        web.wait(0.5)
        // The foreground notification is found by its id, and its stop action is fired as a tap
        // would fire it.
        val stop = app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.id == 7301 }.notification.actions.single { it.title == "Остановить" }
        stop.actionIntent.send()
        web.waitUntil { web.events.isNotEmpty() }
        assertEquals(false, ok(web.call("status")).has("recording"))
    }

    @Test
    fun liveTextInWorkModeAndBroadcastInDeviceMode() {
        start()
        signIn()
        web.listen("liveTranscript")
        ok(web.call("start", options("mode" to "work", "inputId" to "builtin", "liveText" to true)))
        web.waitUntil { web.events.isNotEmpty() }
        // Live text is checked only loosely, by a fragment of its text.
        assertTrue(web.events.first().getJSONObject("data").getString("text").contains("мс звука"))
        ok(web.call("stop"))
        ok(web.call("start", options("mode" to "device", "deviceId" to 11, "inputId" to "builtin", "realtime" to true)))
        // In device mode with realtime set, the snapshot's broadcast field turns live.
        web.waitUntil { ok(web.call("status")).getJSONObject("recording").optString("broadcast") == "live" }
    }

    @Test
    fun deviceRecordingStopsAtItsPaidLimit() {
        val until = java.time.Instant.now().plusSeconds(4).toString()
        // The account's second device gets a paid-until time four seconds away, which must cap
        // maxSeconds at 4 or less.
        stub.account("anna@example.com")!!.json.getJSONArray("devices").getJSONObject(1).put("paidUntil", until)
        start()
        signIn()
        web.listen("recordingStopped")
        val recording = ok(web.call("start", options("mode" to "device", "deviceId" to 12, "inputId" to "builtin")))
            .getJSONObject("recording")
        assertTrue(recording.getInt("maxSeconds") <= 4)
        // Up to 10 s are allowed for the limit to stop the recording by itself.
        web.waitUntil(10.0) { web.events.isNotEmpty() }
        assertEquals("Достигнут предел разрешённой записи.",
            AgentRuntime.jobs.get(recording.getString("id"))!!.stopReason)
    }

    @Test
    fun unpluggedInputOrACallStopsTheRecording() {
        val usb = WebLayer.externalInput("usb:Rode")
        start()
        signIn()
        val first = ok(web.call("start", options("mode" to "work", "inputId" to "usb:Rode"))).getJSONObject("recording").getString("id")
        web.wait(0.3)
        // The input device is removed as the system would remove it on unplug, and the stop reason
        // names the device.
        shadowOf(app.getSystemService(AudioManager::class.java)).removeInputDevice(usb, true)
        web.waitUntil { AgentRecorder.snapshot() == null }
        assertTrue(AgentRuntime.jobs.get(first)!!.stopReason!!.startsWith("Запись остановлена: «Rode» отключился"))
        val second = ok(web.call("start", options("mode" to "work", "inputId" to "builtin"))).getJSONObject("recording").getString("id")
        // Switching the audio mode to a call ends the second recording with the busy-microphone
        // reason.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        web.waitUntil { AgentRecorder.snapshot() == null }
        assertEquals("Запись остановлена: микрофон занят звонком или другим приложением.", AgentRuntime.jobs.get(second)!!.stopReason)
    }

    @Test
    fun lowStorageRefusesAStartAndInterruptsAShift() {
        // Storage.mount lets the test set the free space of the files folder; finally unmounts it
        // even when an assertion fails.
        assertTrue(Storage.mount(app.filesDir))
        try {
            start()
            signIn()
            // 60 MiB free is below the 100 MB a start requires, so the start is refused, while 150
            // MiB lets the shift start.
            Storage.leave(app.filesDir, 60L shl 20)
            assertEquals("На телефоне мало свободного места. Освободите не менее 100 МБ перед записью.",
                error(web.call("start", options("mode" to "work", "inputId" to "builtin"))))
            Storage.leave(app.filesDir, 150L shl 20)
            val id = ok(web.call("start", options("mode" to "device", "deviceId" to 11, "inputId" to "builtin", "captureMode" to "shift")))
                .getJSONObject("recording").getString("id")
            // Dropping to 40 MiB during a shift interrupts it rather than failing it, so the shift
            // can be continued later.
            Storage.leave(app.filesDir, 40L shl 20)
            // The recorder looks at the free space once a minute.
            web.waitUntil(75.0) { AgentRecorder.snapshot() == null }
            assertEquals("interrupted", deliveryState(id))
            assertEquals("На телефоне закончилось место. Освободите место и продолжите смену.", AgentRuntime.jobs.get(id)!!.stopReason)
        } finally {
            Storage.unmount(app.filesDir)
        }
    }
}
