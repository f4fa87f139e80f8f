/*
 * Stand-in for the host around the app under Robolectric, and no more: the phone's parts that
 * Robolectric lacks (keystore, Android's own HTTP stack, an online network, the permission dialog
 * that a user answers) and the web layer, which posts plugin calls through Capacitor's real
 * androidBridge message handler as Capacitor's native bridge script does and reads what the bridge
 * sends back to the web view (replies and events). Used by the start command and the tests.
 */
package io.zenreria.agent.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.getcapacitor.MessageHandler
import io.zenreria.agent.MainActivity
import io.zenreria.agent.RecordingService
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** The web view keeps every script the bridge evaluates, as the page would run them. */
@Implements(WebView::class)
class WebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        WebLayer.scripts.add(script)
    }
}

class WebLayer(val activity: MainActivity) {
    private val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var callbacks = 0
    private val replies = mutableMapOf<String, JSONObject>()
    private val listeners = mutableMapOf<String, String>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var clock = System.nanoTime()
    private var recordingService: ServiceController<RecordingService>? = null
    private var startId = 0
    /** Permission aliases that the user denies when asked. */
    val deny = mutableSetOf<String>()
    /** Events in the order the bridge sent them: {"event": name, "data": {...}}. */
    val events = mutableListOf<JSONObject>()
    var onReply: ((String, JSONObject) -> Unit)? = null
    var onEvent: ((JSONObject) -> Unit)? = null

    /** Posts a call as the native bridge script does; returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "${++callbacks}"
        bridge.postMessage(JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", "ZenreriaRecorder").put("methodName", method).put("options", options).toString())
        return callbackId
    }

    /** Calls a plugin method and waits for its reply: {"success": true, "data": …} or {"success": false, "error": …}. */
    fun call(method: String, options: JSONObject = JSONObject(), seconds: Double = 30.0): JSONObject {
        val id = post(method, options)
        var reply: JSONObject? = null
        waitUntil(seconds) { replies.remove(id)?.also { reply = it } != null }
        return reply!!
    }

    /** Subscribes to a plugin event as the web layer's addListener does. */
    fun listen(event: String) {
        listeners[post("addListener", JSONObject().put("eventName", event))] = event
    }

    /** Lets the phone run for the given time: the main looper, dialogs and the bridge's replies. */
    fun wait(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        waitUntil(seconds + 1) { System.currentTimeMillis() >= until }
    }

    /** Waits until the condition holds, running the phone meanwhile. */
    fun waitUntil(seconds: Double = 30.0, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > until) throw AssertionError("condition not met in $seconds s")
            Thread.sleep(5)
        }
    }

    fun pump() {
        // The main looper's clock follows real time, as on the phone.
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        answerPermissionDialog()
        runServices()
        while (true) {
            val script = scripts.poll() ?: break
            val json = script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")
            if (json.length == script.length) continue
            val reply = JSONObject(json)
            val id = reply.optString("callbackId")
            val event = listeners[id]
            if (event != null) {
                val received = JSONObject().put("event", event).put("data", reply.optJSONObject("data"))
                events += received
                onEvent?.invoke(received)
            } else {
                replies[id] = reply
                onReply?.invoke(id, reply)
            }
        }
    }

    /** Starts and stops the app's services as the system does. */
    private fun runServices() {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != RecordingService::class.java.name) continue
            val service = recordingService ?: Robolectric.buildService(RecordingService::class.java, intent).create()
            recordingService = service
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            if (intent.component?.className == RecordingService::class.java.name) {
                recordingService?.destroy()
                recordingService = null
            }
        }
    }

    /** The user taps Allow, or Deny for an alias in [deny]. */
    private fun answerPermissionDialog() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val app = shadowOf(activity.application)
        val results = request.requestedPermissions.map { permission ->
            val denied = ALIASES.any { (alias, permissions) -> alias in deny && permission in permissions }
            if (denied) app.denyPermissions(permission) else app.grantPermissions(permission)
            if (denied) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }
        // Delivered as the system's permission screen returns it, which also ends the request.
        val data = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
    }

    companion object {
        val scripts = LinkedBlockingQueue<String>()
        private val ALIASES = mapOf(
            "microphone" to setOf(Manifest.permission.RECORD_AUDIO),
            "notifications" to setOf(Manifest.permission.POST_NOTIFICATIONS),
        )
        private var httpInstalled = false

        /**
         * The phone's parts, set before the app starts: the keystore, Android's own HTTP stack
         * (the JDK's lacks PATCH), an online default network, the audio hardware and the app's
         * content providers.
         */
        fun preparePhone(app: Application) {
            DeviceKeystore.register()
            if (!httpInstalled) {
                httpInstalled = true
                URL.setURLStreamHandlerFactory { protocol ->
                    when (protocol) {
                        "http" -> com.android.okhttp.HttpHandler()
                        "https" -> com.android.okhttp.HttpsHandler()
                        else -> null
                    }
                }
            }
            setOnline(app, true)
            // The phone has been on for a while: its clock since boot does not start at zero.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 3_600_000)
            AudioHardware.install()
            // Android creates the app's content providers before its activity: here WorkManager's start-up.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            scripts.clear()
        }

        /** Turns the default network on or off and tells the callbacks, as the phone does. */
        fun setOnline(context: Context, online: Boolean) {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val network = manager.activeNetwork
            val shadow = shadowOf(manager)
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                if (online) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            shadow.setNetworkCapabilities(network, if (online) capabilities else null)
            for (callback in shadow.networkCallbacks) {
                if (online) callback.onCapabilitiesChanged(network!!, capabilities) else callback.onLost(network!!)
            }
        }

        /** Plugs in an external input device: kind (wired, usb or bluetooth) and its product name. */
        fun externalInput(spec: String): AudioDeviceInfo {
            val type = when (spec.substringBefore(':')) {
                "wired" -> AudioDeviceInfo.TYPE_WIRED_HEADSET
                "usb" -> AudioDeviceInfo.TYPE_USB_HEADSET
                else -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
            val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
            val port = ReflectionHelpers.getField<Any>(device, "mPort")
            ReflectionHelpers.setField(port, "mName", spec.substringAfter(':', ""))
            val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) audio.addAvailableCommunicationDevice(device, false)
            audio.addInputDevice(device, true)
            return device
        }
    }
}
