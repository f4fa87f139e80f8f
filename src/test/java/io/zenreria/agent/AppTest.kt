package io.zenreria.agent

import org.robolectric.RuntimeEnvironment
import androidx.work.impl.WorkManagerImpl
import io.zenreria.agent.stubs.AgentApiStub
import io.zenreria.agent.stubs.WebLayer
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Starts the app as its user does, against a fresh API stand-in, and drives it as the web layer. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: AgentApiStub
    lateinit var web: WebLayer
    lateinit var controller: ActivityController<MainActivity>
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshPhone() {
        // The app's objects outlive a test in Robolectric's class loader; each test starts them anew.
        newProcess()
        AgentUploadQueue.errorMessage = null
        AgentUploadQueue::class.java.getDeclaredField("retry").apply { isAccessible = true }.let {
            (it.get(null) as java.util.concurrent.Future<*>?)?.cancel(false)
            it.set(null, null)
        }
        System.setProperty("zenreria.api.base", server.url(AgentApiStub.PREFIX).toString())
        io.zenreria.agent.stubs.AudioHardware.heard = null
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        stub = AgentApiStub()
        server.dispatcher = stub
        WebLayer.preparePhone(app)
    }

    @After
    fun stopRecording() {
        if (::web.isInitialized && AgentRecorder.snapshot() != null) web.call("stop")
    }

    /** As a new process would: AgentRuntime initializes again from what the phone keeps. */
    fun newProcess() = AgentRuntime::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)

    fun start(): WebLayer {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        web = WebLayer(controller.get())
        return web
    }

    fun options(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    fun ok(reply: JSONObject): JSONObject {
        assertTrue(reply.toString(), reply.getBoolean("success"))
        return reply.optJSONObject("data") ?: JSONObject()
    }

    fun error(reply: JSONObject): String {
        assertTrue(reply.toString(), !reply.getBoolean("success"))
        return reply.getJSONObject("error").getString("message")
    }

    /** Signs in by password: the account's saved credential and profile. */
    fun signIn(email: String = "anna@example.com", password: String = "anna-pass-1"): JSONObject =
        ok(web.call("login", options("email" to email, "password" to password)))

    /** The next screen the app opened, past the system's permission dialogs. */
    fun nextScreen(): android.content.Intent = generateSequence { org.robolectric.Shadows.shadowOf(app).nextStartedActivity }
        .first { it.action != android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS }

    fun queue(): org.json.JSONArray = ok(web.call("status")).getJSONArray("queue")

    fun deliveryState(id: String): String? =
        (0 until queue().length()).map { queue().getJSONObject(it) }.firstOrNull { it.getString("id") == id }?.optString("deliveryState")

    /** Records in work mode for the given time, stops, and waits until the queue has delivered it. */
    fun record(seconds: Double = 1.0, vararg extra: Pair<String, Any?>): String {
        val started = ok(web.call("start", options("mode" to "work", "inputId" to "builtin", *extra)))
        val id = started.getJSONObject("recording").getString("id")
        web.wait(seconds)
        ok(web.call("stop"))
        web.waitUntil { deliveryState(id) == "delivered" }
        return id
    }

    companion object {
        val server: MockWebServer by lazy { AgentApiStub.start() }
    }
}
