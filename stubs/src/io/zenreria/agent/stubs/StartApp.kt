/*
 * The start command's host, not a test: starts the API stand-in and MainActivity under Robolectric
 * (the phone), then reads plugin calls from standard input, one JSON a line, posts them through
 * the bridge as the web layer does and prints every reply and event, one JSON a line. Control
 * lines play the phone's side: {"wait": s}, {"online": false}, {"intent": link}, {"tap": "stop"},
 * {"unplug": true}, {"call": true}, {"storage": bytes}, {"back": true}, {"deny": alias},
 * {"clipboard": true}, {"notifications": true}, {"screens": true}.
 * Options (system properties): zenreria.audio (WAV or raw PCM the microphone hears),
 * zenreria.input (kind:product of an external input: wired, usb or bluetooth), zenreria.files
 * (a folder copied into the app's files folder before start).
 */
package io.zenreria.agent.stubs

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import io.zenreria.agent.MainActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = AgentApiStub.start()
        val mounted = Storage.mount(app.filesDir)
        WebLayer.preparePhone(app)
        System.getProperty("zenreria.audio")?.let { AudioHardware.hear(File(it)) }
        System.getProperty("zenreria.files")?.let { File(it).copyRecursively(app.filesDir, overwrite = true) }
        val audio = app.getSystemService(AudioManager::class.java)
        val input = System.getProperty("zenreria.input")?.let { WebLayer.externalInput(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = WebLayer(controller.get())
        val printed = mutableMapOf<String, String>()
        web.onReply = { id, reply -> println(JSONObject(reply.toString()).put("method", printed[id])) }
        web.onEvent = { event -> println(event) }
        listOf("liveTranscript", "recordingStopped", "showRecording", "backButton").forEach(web::listen)
        val lines = LinkedBlockingQueue<String>()
        Thread({
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }, "stdin").apply { isDaemon = true }.start()
        println(JSONObject().put("started", true).put("api", server.url(AgentApiStub.PREFIX).toString())
            .put("storage", if (mounted) "tmpfs" else "disk"))
        while (true) {
            web.pump()
            val line = lines.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == END) break
            if (line.isEmpty()) continue
            val command = runCatching { JSONObject(line) }.getOrNull()
            if (command == null) {
                println(JSONObject().put("error", "not JSON: $line"))
                continue
            }
            when {
                command.has("method") -> printed[web.post(command.getString("method"),
                    command.optJSONObject("options") ?: JSONObject())] = command.getString("method")
                command.has("wait") -> web.wait(command.getDouble("wait"))
                command.has("online") -> WebLayer.setOnline(app, command.getBoolean("online"))
                command.has("intent") -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(command.getString("intent"))))
                command.has("tap") -> app.getSystemService(NotificationManager::class.java).activeNotifications
                    .flatMap { it.notification.actions.orEmpty().toList() }
                    .firstOrNull { it.title.toString() == TAPS[command.getString("tap")] }?.actionIntent?.send()
                command.has("unplug") -> input?.let { shadowOf(audio).removeInputDevice(it, true) }
                command.has("call") -> audio.mode = if (command.getBoolean("call")) AudioManager.MODE_IN_CALL else AudioManager.MODE_NORMAL
                command.has("storage") -> Storage.leave(app.filesDir, command.getLong("storage"))
                command.has("back") -> controller.get().onBackPressedDispatcher.onBackPressed()
                command.has("deny") -> web.deny += command.getString("deny")
                command.has("clipboard") -> println(JSONObject().put("clipboard",
                    app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()))
                command.has("notifications") -> println(JSONObject().put("notifications", JSONArray(
                    app.getSystemService(NotificationManager::class.java).activeNotifications.map {
                        JSONObject().put("id", it.id).put("tag", it.tag)
                            .put("title", it.notification.extras.getCharSequence("android.title")?.toString())
                            .put("text", it.notification.extras.getCharSequence("android.text")?.toString())
                    })))
                command.has("screens") -> println(JSONObject().put("screens", JSONArray(
                    generateSequence { shadowOf(app).nextStartedActivity }
                        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.map { it.toUri(0) }.toList())))
                else -> println(JSONObject().put("error", "unknown line: $line"))
            }
        }
        web.wait(0.5)
        if (mounted) Storage.unmount(app.filesDir)
        runCatching { server.shutdown() }
    }

    companion object {
        private const val END = "\u0000end"
        private val TAPS = mapOf("stop" to "Остановить")

        /** The start command's entry: runs the phone until standard input ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
