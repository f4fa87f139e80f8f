/*
 * Bridges the web interface to the native recorder as a Capacitor plugin. Each plugin method
 * checks its input, usually hops to the main looper through onMain, calls the server through
 * AgentApi or the recorder, and resolves with snapshot. snapshot is a full picture of inputs,
 * queue, profile, recording and sign-in state. Code, password, MFA, restoration and registration
 * sign-ins all end in acceptLogin; their intermediate state lives in the plugin's private fields.
 * Starting a recording runs a fixed chain: space check, microphone permission, notification
 * permission, token refresh, then server authorization, falling back to an offline start when the
 * server is unreachable. Upload work goes to AgentUploadQueue through recover, pump and
 * resumeAuthentication.
 */
package io.zenreria.agent

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.net.HttpURLConnection
import java.util.Locale
import java.util.UUID

import kotlin.text.Regex

import org.json.JSONException
import org.json.JSONObject

/**
 * Accepted shape for the link fragment: exactly 43 characters of letters, digits, underscore or
 * hyphen. Any other fragment is stored as an empty token.
 */
private val DELETION_RETURN_TOKEN = Regex("^[A-Za-z0-9_-]{43}$")

@CapacitorPlugin(
    name = "ZenreriaRecorder",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class ZenreriaRecorderPlugin : Plugin() {
    // Main-looper handler. onMain and the deletion-return steps post through it so that work runs
    // on the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val settings get() = AgentRuntime.settings
    // Challenge and signature kept between a login that needs MFA and verifyMfa, plus expiresAt
    // for the UI. While it is non-null, snapshot reports the mfa step.
    private var pendingMfa: JSONObject? = null
    // Restoration object from a login answer. It is kept only when it carries a challenge, which
    // restoreAccount sends back.
    private var pendingRestoration: JSONObject? = null
    // Makes snapshot report restore-mfa instead of restore, so the UI asks for a code along with
    // the restoration.
    private var restorationMfa = false
    // Epoch milliseconds before which no new code should be requested: 60 seconds after a sent
    // code, or the server's Retry-After on failure.
    private var codeRetryAt: Long? = null
    private var codeExpiresAt: String? = null
    // Epoch milliseconds taken from Retry-After on a failed login, MFA or restoration request;
    // cleared on a successful login.
    private var authRetryAt: Long? = null
    private val credential get() = AgentRuntime.credential
    // elapsedRealtime of the last battery-optimization request, used by requestBackground's 3
    // second debounce. The initial 0 lets the first request through.
    private var backgroundRequestedAt = 0L
    // Token from a return-deletion link. An empty string marks a link that arrived without a valid
    // token. Cleared on confirm or dismiss.
    private var deletionReturnToken: String? = null
    // Email the preview reported for the token, compared with the signed-in email at confirm.
    private var deletionReturnEmail: String? = null

    // Starts disabled so the system back behaviour applies until backHandling enables it. While
    // enabled, back presses become backButton events for the web layer.
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = notifyListeners("backButton", JSObject())
    }

    // Wires the runtime and the recorder's stop callback before handling the launch intent. The
    // third notifyListeners argument keeps the event until a listener takes it, so a stop during a
    // web reload is still delivered.
    override fun load() {
        AgentRuntime.init(context)
        AgentRecorder.onStopped = { id -> notifyListeners("recordingStopped", JSObject().put("id", id), true) }
        // Appearance and the back callback touch UI objects, so both are posted to the main
        // looper.
        main.post {
            applyAppearance(settings.getString(AgentRuntime.APPEARANCE, null))
        }
        main.post {
            activity?.onBackPressedDispatcher?.addCallback(activity!!, back)
        }
        showRecordingIfAsked(activity?.intent)
        takeDeletionReturn(activity?.intent)
        // Recovery runs only while the recorder is idle; handleOnResume applies the same rule.
        if (!AgentRecorder.busy) AgentUploadQueue.recover()
    }

    // New intents to the running activity get the same recording and deletion-link handling as the
    // launch intent.
    override fun handleOnNewIntent(intent: Intent) {
        showRecordingIfAsked(intent)
        takeDeletionReturn(intent)
    }

    override fun handleOnResume() {
        if (!AgentRecorder.busy) AgentUploadQueue.recover()
    }

    private fun showRecordingIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra("io.zenreria.agent.SHOW_RECORDING", false) == true) {
            // Removing the extra means a later check of the same intent, as in load, does not fire
            // showRecording again.
            intent.removeExtra("io.zenreria.agent.SHOW_RECORDING")
            notifyListeners("showRecording", JSObject(), true)
        }
    }

    private fun takeDeletionReturn(intent: Intent?) {
        val data = intent?.data ?: return
        // Only an https link to the expected host and path is taken; trailing slashes on the path
        // are ignored.
        if (data.scheme != "https" || data.host != "app.fieldnote.example" || data.path?.trimEnd('/') != "/account/return-deletion") return
        // Clearing the data consumes the link, so later checks of this intent skip it.
        intent.data = null
        val token = data.fragment?.takeIf(DELETION_RETURN_TOKEN::matches)
        main.post {
            // Both fields are set on the main looper. A fragment that fails the pattern still sets
            // an empty token, so snapshot reports a deletion return while preview and confirm
            // reject it as incomplete. Any earlier preview's email is dropped.
            deletionReturnToken = token ?: ""
            deletionReturnEmail = null
        }
    }

    // Posts instead of running inline, so the block runs after the current message even when the
    // caller is already on the main thread.
    private fun onMain(block: () -> Unit) {
        main.post(block)
    }

    // Builds the state object most methods resolve with. Optional keys are left out rather than
    // set to null.
    private fun snapshot(): JSObject {
        val result = JSObject()
        result.put("inputs", JSArray(AgentInputs.list(context).map {
            JSObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("detail", it.detail)
                .put("bluetooth", it.bluetooth)
                .put("kind", it.kind)
        }))
        result.put("queue", queueItems())
        // Stored profile JSON that fails to parse sets an error message instead of a profile. A
        // later queue or credential error overwrites that message.
        credential?.profile?.let { json ->
            try {
                result.put("profile", JSObject(json))
            } catch (_: JSONException) {
                result.put("message", "Не удалось открыть профиль сотрудника. Повторите вход.")
            }
        }
        AgentRecorder.snapshot()?.let { state ->
            val recording = JSObject()
                .put("id", state.id)
                .put("seconds", state.seconds)
                .put("maxSeconds", state.maxSeconds)
                .put("mode", state.mode)
                .put("title", state.title ?: "")
                .put("inputName", state.inputName)
                .put("storageLow", AgentRecorder.storageLow)
            // The broadcast state is reported by its enum name in lower case; for example, an
            // entry named LIVE becomes live.
            state.broadcast?.let { recording.put("broadcast", it.name.lowercase(Locale.ROOT)) }
            state.broadcastFailure?.let { recording.put("broadcastFailure", it) }
            result.put("recording", recording)
        }
        // Restoration is checked after MFA, so its authStep replaces mfa when both are set.
        if (pendingMfa != null) result.put("authStep", "mfa")
        pendingRestoration?.let { challenge ->
            result.put("authStep", if (restorationMfa) "restore-mfa" else "restore")
            // The UI gets a copy without the challenge; the challenge stays only in
            // pendingRestoration.
            JSObject(challenge.toString()).also { it.remove("challenge") }.also { result.put("restoration", it) }
        }
        if (deletionReturnToken != null) result.put("deletionReturn", true)
        // A stored receipt that no longer parses is deleted rather than reported.
        settings.getString("deletionReceipt", null)?.let { receipt ->
            try {
                result.put("deletionReceipt", JSObject(receipt))
            } catch (_: JSONException) {
                settings.edit().remove("deletionReceipt").apply()
            }
        }
        pendingMfa?.stringOrNull("expiresAt")?.let { result.put("mfaExpiresAt", it) }
        codeRetryAt?.let { result.put("codeRetryAt", it) }
        codeExpiresAt?.let { result.put("codeExpiresAt", it) }
        authRetryAt?.let { result.put("authRetryAt", it) }
        result.put("online", AgentRuntime.network.online)
        result.put("microphoneDenied", getPermissionState("microphone") == PermissionState.DENIED)
        result.put("app", appInfo())
        (AgentUploadQueue.errorMessage ?: AgentRuntime.credentialError)?.let { result.put("message", it) }
        return result
    }

    // Lists the jobs UploadPlan.visible picks for the signed-in owner and company; signed out, it
    // returns an empty array.
    private fun queueItems(): JSArray {
        val owner = credential ?: return JSArray()
        return JSArray(UploadPlan.visible(AgentRuntime.jobs.all(), owner.owner, owner.company).map { job ->
            val uploaded = job.segments.count(AgentSegment::uploaded)
            JSObject()
                .put("id", job.id)
                .put("mode", job.mode)
                .put("segments", job.segments.size)
                .put("uploaded", uploaded)
                .put("finished", job.finished)
                .put("deliveryState", UploadPlan.deliveryState(job))
                .put("contextPending", job.contextPending)
                .also { item ->
                    job.title?.let { item.put("title", it) }
                    job.recordedSeconds?.let { item.put("seconds", it) }
                    job.context?.let { context ->
                        runCatching { item.put("context", JSObject(context)) }
                    }
                    job.contextMessage?.let { item.put("contextMessage", it) }
                    // The error message is hidden once the job is delivered.
                    job.message.takeIf { !job.delivered }?.let { item.put("message", it) }
                    job.stopReason?.let { item.put("stopReason", it) }
                    job.transcriptText?.let { item.put("text", it) }
                    if (job.copied) item.put("copied", true)
                    job.captureMode?.let { item.put("captureMode", it) }
                    // interrupted is reported only while the job is not stopped, which matches the
                    // jobs that resumeShift and finishShift accept.
                    if (job.interrupted && !job.stopped) item.put("interrupted", true)
                    // The start time is the deadline minus maxSeconds. For example, a deadline of
                    // 1_000_600_000 ms with 600 seconds gives 1_000_000_000 ms, formatted as an
                    // ISO-8601 instant.
                    item.put("startedAt", java.time.Instant.ofEpochMilli(
                        job.deadline - job.maxSeconds * 1000L,
                    ).toString())
                }
        })
    }

    // Avoids repeating the maker. With maker acme and model Acme One the result is Acme One; with
    // model X1 it is Acme X1.
    private fun deviceModel(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
        if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) return Build.MODEL
        return "$maker ${Build.MODEL}"
    }

    // Client description sent with recording starts and restorations. The version is joined with
    // the build, as in 1.2 (45), and left out when the version is unknown.
    private fun agentClient(): JSONObject {
        val info = appInfo()
        val version = info.getString("version")?.takeUnless { it == "unknown" }?.let { version ->
            info.getString("build")?.let { build -> "$version ($build)" } ?: version
        }
        return JSONObject()
            .put("app", "android")
            .put("device", deviceModel())
            .also { client -> version?.let { client.put("version", it) } }
    }

    // The model string adds the Android release after a middle dot; the build is the long version
    // code as text.
    private fun appInfo(): JSObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSObject()
            .put("version", info.versionName ?: "unknown")
            .put("build", info.longVersionCode.toString())
            .put("model", "${deviceModel()} · Android ${Build.VERSION.RELEASE}")
    }

    // Converts a Retry-After in seconds to an absolute epoch time: 30 seconds gives now plus 30000
    // ms. Any other error, or no Retry-After, gives null.
    private fun retryAt(error: Throwable): Long? =
        (error as? AgentApiException)?.retryAfterSeconds
            ?.let { System.currentTimeMillis() + (it * 1000).toLong() }

    @PluginMethod
    fun status(call: PluginCall) = onMain { call.resolve(snapshot()) }

    // Runs without onMain; codeRetryAt and codeExpiresAt are set from the completion. A success
    // starts a fixed 60 second wait; a failure changes the wait only when the server sent
    // Retry-After.
    @PluginMethod
    fun requestCode(call: PluginCall) {
        val email = call.getString("email")?.trim()
        if (email.isNullOrEmpty()) {
            call.reject("Укажите почту")
            return
        }
        AgentApi.request(
            "auth/request",
            "POST",
            JSONObject().put("email", email),
            completion = { result ->
                result.onSuccess {
                    codeRetryAt = System.currentTimeMillis() + 60_000L
                    codeExpiresAt = it.stringOrNull("expiresAt")
                    call.resolve(snapshot())
                }.onFailure {
                    retryAt(it)?.let { value -> codeRetryAt = value }
                    call.reject(it.message)
                }
            },
        )
    }

    // Refused while recording. With a code the request goes to auth/verify, without one to
    // auth/password, adding the password only if given. Both answers go through acceptLogin.
    @PluginMethod
    fun login(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Сначала завершите запись")
            return@onMain
        }
        val email = call.getString("email")?.trim()
        if (email.isNullOrEmpty()) {
            call.reject("Укажите почту")
            return@onMain
        }
        val code = call.getString("code")
        val body = JSONObject().put("email", email)
        code?.let { body.put("code", it) }
        call.getString("password")?.let { body.put("password", it) }
        val path = if (code == null) "auth/password" else "auth/verify"
        AgentApi.request(path, "POST", body, completion = { result ->
            result.onSuccess { acceptLogin(it, call) }.onFailure {
                retryAt(it)?.let { value -> authRetryAt = value }
                call.reject(it.message)
            }
        })
    }

    // Reads a login answer in a fixed order: a restoration challenge, an MFA setup demand, an MFA
    // challenge, then a token with user and company ids. Only the last case signs in; each earlier
    // one resolves or rejects and returns.
    private fun acceptLogin(data: JSONObject, call: PluginCall) {
        // A restoration without a challenge is ignored, and the answer is read as a normal login.
        data.optJSONObject("restoration")?.takeIf { it.stringOrNull("challenge") != null }?.let {
            pendingMfa = null
            pendingRestoration = it
            restorationMfa = data.optBoolean("mfaRequired", false)
            call.resolve(snapshot())
            return
        }
        if (data.optBoolean("mfaSetupRequired", false)) {
            call.reject("Настройте двухэтапную защиту в браузере, затем войдите в приложение.")
            return
        }
        val challenge = data.stringOrNull("challenge")
        val signature = data.stringOrNull("signature")
        val mfaRequired = data.optBoolean("mfaRequired", false)
        // An MFA answer that lacks the challenge or signature falls through to the token check,
        // which rejects it when no token is present.
        if (mfaRequired && challenge != null && signature != null) {
            pendingMfa = JSONObject()
                .put("challenge", challenge)
                .put("signature", signature)
                .also { mfa -> data.stringOrNull("expiresAt")?.let { mfa.put("expiresAt", it) } }
            call.resolve(snapshot())
            return
        }
        val token = data.stringOrNull("token")
        val user = data.optJSONObject("user")
        val employee = user?.intOrNull("id")
        val company = user?.intOrNull("companyId")
        // Both ids must be present as integers, so a token without a company is rejected.
        if (token.isNullOrEmpty() || employee == null || company == null) {
            call.reject("Сотрудник не привязан к компании")
            return
        }
        // If saving the credential fails, the call is rejected and no sign-in state is cleared.
        val saved = try {
            AgentRuntime.saveCredential(AgentCredential(token, employee, company))
            true
        } catch (error: AgentFailure) {
            call.reject(error.message)
            false
        }
        if (!saved) return
        pendingMfa = null
        pendingRestoration = null
        restorationMfa = false
        // Any earlier deletion receipt is dropped once someone signs in.
        settings.edit().remove("deletionReceipt").apply()
        codeExpiresAt = null
        authRetryAt = null
        AgentRuntime.credentialError = null
        // Uploads held in waiting_auth for this account restart; the profile fetch then resolves
        // the call.
        AgentUploadQueue.resumeAuthentication()
        fetchProfile(call)
    }

    @PluginMethod
    fun verifyMfa(call: PluginCall) = onMain {
        val pending = pendingMfa
        val code = call.getString("code")
        // Also refused while recording, with the same message as a missing MFA session.
        if (pending == null || code == null || AgentRecorder.busy) {
            call.reject("Войдите снова")
            return@onMain
        }
        // Sends a copy of the pending challenge and signature with the code. expiresAt is only for
        // the UI and is removed.
        AgentApi.request("auth/mfa", "POST", JSONObject(pending.toString()).apply {
            put("code", code)
            remove("expiresAt")
        }, completion = { result ->
            result.onSuccess { acceptLogin(it, call) }.onFailure {
                // A dead MFA session drops pendingMfa, so snapshot stops offering the code step.
                // Other failures keep it for another try.
                if ((it as? AgentApiException)?.code == "MFA_SESSION_DEAD") pendingMfa = null
                retryAt(it)?.let { value -> authRetryAt = value }
                call.reject(it.message)
        }
        })
    }

    @PluginMethod
    fun cancelLogin(call: PluginCall) = onMain {
        // Abandons any MFA or restoration step and the deletion receipt without touching the
        // credential.
        pendingMfa = null
        pendingRestoration = null
        restorationMfa = false
        settings.edit().remove("deletionReceipt").apply()
        call.resolve(snapshot())
    }

    @PluginMethod
    fun restoreAccount(call: PluginCall) = onMain {
        val challenge = pendingRestoration?.stringOrNull("challenge")
        if (challenge == null || AgentRecorder.busy) {
            call.reject("Войдите снова")
            return@onMain
        }
        val body = JSONObject().put("challenge", challenge).put("client", agentClient())
        // The optional code is sent for the restore-mfa step. The answer goes through acceptLogin,
        // which may sign in.
        call.getString("code")?.let { body.put("code", it) }
        AgentApi.request("auth/restore", "POST", body, completion = { result ->
            result.onSuccess { acceptLogin(it, call) }.onFailure {
                // Only a dead restoration session clears the challenge; other failures keep it.
                if ((it as? AgentApiException)?.code == "RESTORATION_SESSION_DEAD") pendingRestoration = null
                retryAt(it)?.let { value -> authRetryAt = value }
                call.reject(it.message)
            }
        })
    }

    // Loads the profile for the credential current at the call. call may be null, and then the
    // result is only stored, not reported.
    private fun fetchProfile(call: PluginCall?) {
        val owner = credential ?: run {
            call?.reject("Войдите в Fieldnote")
            return
        }
        AgentApi.request("recorder/profile", token = owner.token, completion = {
            it.onSuccess { data ->
                val current = credential
                // The sign-in may change while the request runs; in that case the profile is not
                // saved.
                if (current == null || current.owner != owner.owner || current.company != owner.company) {
                    call?.reject("Вход изменился. Повторите действие.")
                    return@onSuccess
                }
                val employee = data.optJSONObject("employee")
                val profileCompany = data.optJSONObject("company")
                // The profile must name the same employee and company ids as the credential. A
                // mismatch leaves the stored credential unchanged.
                if (employee == null || profileCompany == null ||
                    employee.intOrNull("id") != owner.owner ||
                    profileCompany.intOrNull("id") != owner.company
                ) {
                    call?.reject("Компания сотрудника изменилась. Войдите заново.")
                    return@onSuccess
                }
                try {
                    // The profile is stored as JSON text inside the credential, and the queue is
                    // then pumped for this account.
                    AgentRuntime.saveCredential(current.copy(profile = data.toString()))
                    AgentUploadQueue.pump()
                    call?.resolve(snapshot())
                } catch (error: AgentFailure) {
                    call?.reject(error.message)
                }
            }.onFailure { call?.reject(it.message) }
        })
    }

    @PluginMethod
    fun refresh(call: PluginCall) = onMain {
        // Refreshes the token and then reloads the profile to resolve; a refresh error rejects
        // directly.
        AgentRuntime.refresh { error ->
            if (error == null) fetchProfile(call) else call.reject(error.message)
        }
    }

    @PluginMethod
    fun logout(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Сначала завершите запись")
            return@onMain
        }
        try {
            // Only pendingMfa is cleared afterwards; restoration state and timers stay.
            AgentRuntime.saveCredential(null)
        } catch (error: AgentFailure) {
            call.reject(error.message)
            return@onMain
        }
        pendingMfa = null
        call.resolve(snapshot())
    }

    @PluginMethod
    fun registerRequest(call: PluginCall) {
        val email = call.getString("email")?.trim()
        if (email.isNullOrEmpty()) {
            call.reject("Укажите почту")
            return
        }
        AgentApi.request("auth/register/request",
            "POST",
            JSONObject().put("email", email),
            completion = { result ->
                result.onSuccess { call.resolve(JSObject.fromJSONObject(it)) }
                    .onFailure { call.reject(it.message) }
            })
    }

    @PluginMethod
    fun register(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Сначала завершите запись")
            return@onMain
        }
        val body = JSONObject()
        // Only the fields the caller gave are sent. acceptTerms is always sent, as false unless
        // the call passed true.
        listOf("email", "code", "name", "password", "kind", "companyName", "inn").forEach { key ->
            call.getString(key)?.let { body.put(key, it) }
        }
        body.put("acceptTerms", call.getBoolean("acceptTerms") == true)
        AgentApi.request("auth/register/verify", "POST", body, completion = { result ->
            result.onSuccess { acceptLogin(it, call) }.onFailure { call.reject(it.message) }
        })
    }

    @PluginMethod
    fun deletionPlan(call: PluginCall) = onMain {
        // authorizedRequest handles the token, the sign-in change check and one 401 refresh.
        authorizedRequest("account/deletion/plan", call = call)
    }

    @PluginMethod
    fun deletionRequest(call: PluginCall) = onMain {
        authorizedRequest("account/deletion/request", "POST", null, call = call)
    }

    @PluginMethod
    fun deletionConfirm(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Сначала завершите запись")
            return@onMain
        }
        val code = call.getString("code")?.trim()
        // The code is trimmed before the empty check, so whitespace alone is rejected.
        if (code.isNullOrEmpty()) {
            call.reject("Введите код из письма")
            return@onMain
        }
        val owner = credential
        if (owner == null) {
            call.reject("Войдите в Fieldnote")
            return@onMain
        }
        AgentApi.request("account/deletion/confirm", "POST", JSONObject().put("code", code),
            token = owner.token, completion = { result ->
            result.onSuccess { data ->
                try {
                    // The credential is cleared first. The receipt is stored only when that works,
                    // and snapshot shows it until the next login or cancelLogin.
                    AgentRuntime.saveCredential(null)
                } catch (error: AgentFailure) {
                    call.reject(error.message)
                    return@onSuccess
                }
                settings.edit().putString("deletionReceipt", data.toString()).apply()
                pendingMfa = null
                pendingRestoration = null
                restorationMfa = false
                call.resolve(snapshot())
            }.onFailure { call.reject(it.message) }
        })
    }

    @PluginMethod
    fun deletionReturnPreview(call: PluginCall) = onMain {
        val token = deletionReturnToken
        // Needs a non-empty token from the link. The returned email is saved on the main looper
        // for the confirm step.
        if (token.isNullOrEmpty()) {
            call.reject("Ссылка неполная. Откройте её из письма «Аккаунт восстановлен» ещё раз.")
            return@onMain
        }
        AgentApi.request("auth/deletion-return/preview", "POST",
            JSONObject().put("token", token), completion = { result ->
            result.onSuccess { data ->
                main.post { deletionReturnEmail = data.stringOrNull("email") }
                call.resolve(JSObject(data.toString()))
            }.onFailure { call.reject(it.message) }
        })
    }

    @PluginMethod
    fun deletionReturnConfirm(call: PluginCall) = onMain {
        val token = deletionReturnToken
        if (token.isNullOrEmpty()) {
            call.reject("Ссылка неполная. Откройте её из письма «Аккаунт восстановлен» ещё раз.")
            return@onMain
        }
        if (AgentRecorder.busy) {
            call.reject("Сначала остановите запись")
            return@onMain
        }
        AgentApi.request("auth/deletion-return/confirm", "POST",
            JSONObject().put("token", token), completion = { result ->
            result.onSuccess { data ->
                main.post {
                    // Email from the stored profile; any parse failure gives null.
                    val signedInEmail = credential?.profile?.let {
                        runCatching { JSONObject(it).optJSONObject("employee")?.stringOrNull("email") }.getOrNull()
                    }
                    val expected = deletionReturnEmail
                    // The token is used once, whatever the email comparison finds.
                    deletionReturnToken = null
                    deletionReturnEmail = null
                    // Signs out and stores a receipt only when the previewed email equals the
                    // signed-in one, ignoring case. Without a preview, or for another account, the
                    // credential stays.
                    if (expected != null && signedInEmail.equals(expected, true)) {
                        try {
                            AgentRuntime.saveCredential(null)
                        } catch (error: AgentFailure) {
                            call.reject(error.message)
                            return@post
                        }
                        settings.edit().putString("deletionReceipt", data.toString()).apply()
                    }
                    // The result is a fresh snapshot with the server's answer under
                    // deletionReturned.
                    call.resolve(snapshot().put("deletionReturned", JSObject(data.toString())))
                }
            }.onFailure { call.reject(it.message) }
        })
    }

    @PluginMethod
    fun deletionReturnDismiss(call: PluginCall) = onMain {
        // Drops the link without telling the server.
        deletionReturnToken = null
        deletionReturnEmail = null
        call.resolve(snapshot())
    }

    @PluginMethod
    fun openPage(call: PluginCall) = onMain {
        // Unknown pages are rejected before any intent is built.
        val target = when (call.getString("page")) {
            "recovery" -> "https://app.fieldnote.example/auth?forgot=1"
            "offer" -> "https://app.fieldnote.example/legal/offer"
            "privacy" -> "https://app.fieldnote.example/legal/privacy"
            "security" -> "https://app.fieldnote.example/profile"
            // Системные страницы открываются через настройки Android ниже.
            "notifications", "settings" -> null
            else -> {
                call.reject("Страница недоступна")
                return@onMain
            }
        }
        // Web pages open with ACTION_VIEW; notifications opens the app's notification settings,
        // and settings opens the app details page.
        val intent = if (target != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(target))
        } else if (call.getString("page") == "notifications") {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
        }
        // NEW_TASK lets the start work when no activity is attached and the plain context is used.
        try {
            (activity ?: context).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            call.resolve()
        } catch (_: Exception) {
            call.reject("Не удалось открыть страницу")
        }
    }

    @PluginMethod
    fun preferences(call: PluginCall) = onMain {
        // Values other than light, dark or system are ignored, yet the call still resolves with a
        // snapshot.
        val appearance = call.getString("appearance")
            ?.takeIf { it in setOf("light", "dark", "system") }
        appearance?.let {
            settings.edit().putString(AgentRuntime.APPEARANCE, it).apply()
            applyAppearance(it)
        }
        call.resolve(snapshot())
    }

    private fun applyAppearance(value: String?) {
        // Both null and system follow the system setting.
        AppCompatDelegate.setDefaultNightMode(
            when (value) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    @PluginMethod
    fun copyText(call: PluginCall) = onMain {
        // Missing or empty text is rejected as nothing to copy; a failed clipboard write is
        // rejected separately.
        val text = call.getString("text")?.takeIf(String::isNotEmpty)
        if (text != null && AgentClipboard.copy(context, text)) {
            call.resolve()
        } else if (text != null) call.reject("Не удалось скопировать текст") else call.reject("Нечего копировать")
    }

    @PluginMethod
    fun themePreferences(call: PluginCall) = onMain {
        val theme = call.getObject("theme", null)
        // Without a theme object it reads preferences; with one it sends that object itself as the
        // PATCH body.
        authorizedRequest("recorder/preferences",
            if (theme == null) "GET" else "PATCH",
            theme,
            call = call)
    }

    @PluginMethod
    fun clearDelivered(call: PluginCall) = onMain {
        val owner = credential
        if (owner == null) {
            call.resolve(snapshot())
            return@onMain
        }
        // Removes only this account's delivered jobs whose segments are all uploaded; signed out,
        // it just resolves.
        AgentRuntime.jobs.all().filter { job ->
            UploadPlan.owned(job, owner.owner, owner.company)
                && job.delivered
                && job.segments.all(AgentSegment::uploaded)
        }.forEach { AgentRuntime.jobs.remove(it.id) }
        call.resolve(snapshot())
    }

    @PluginMethod
    fun diagnostics(call: PluginCall) = onMain {
        val info = appInfo()
        val owner = credential
        // Counts cover only jobs of the signed-in account, so signed out both are 0. The clipboard
        // result is ignored and the call always resolves.
        val queued = AgentRuntime.jobs.all().filter { owner != null && UploadPlan.owned(it, owner.owner, owner.company) }
        val text = "Fieldnote ${info.getString("version")} (${info.getString("build")}); " +
            "${info.getString("model")}; recording=${AgentRecorder.activeId != null}; " +
            "pending=${queued.count { !it.finished }}; delivered=${queued.count(AgentJob::finished)}; " +
            "online=${AgentRuntime.network.online}"
        AgentClipboard.copy(context, text)
        call.resolve()
    }

    // Any state other than granted or denied is reported as prompt.
    private fun microphoneState() = when (getPermissionState("microphone")) {
        PermissionState.GRANTED -> "granted"
        PermissionState.DENIED -> "denied"
        else -> "prompt"
    }

    private fun notificationsState(): String {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Before API 33 there is no runtime notification permission, so the system switch alone
        // decides.
        if (Build.VERSION.SDK_INT < 33) return if (enabled) "granted" else "denied"
        return when (getPermissionState("notifications")) {
            // Разрешение выдано, но уведомления могут быть выключены в настройках системы.
            PermissionState.GRANTED -> if (enabled) "granted" else "denied"
            PermissionState.DENIED -> "denied"
            else -> "prompt"
        }
    }

    private fun readiness(): JSObject {
        val vendor = AgentReadiness.vendor(Build.MANUFACTURER)
        return JSObject()
            .put("microphone", microphoneState())
            .put("notifications", notificationsState())
            .put("notificationsRequestable", Build.VERSION.SDK_INT >= 33)
            .put("background", if (AgentReadiness.backgroundAllowed(context)) "allowed" else "restricted")
            .put("vendor", JSObject()
                .put("name", vendor.name)
                .put("steps", JSArray(vendor.steps)))
            .put("freeBytes", context.filesDir.usableSpace)
            .put("app", appInfo())
    }

    @PluginMethod
    fun deviceReadiness(call: PluginCall) = onMain { call.resolve(readiness()) }

    @PluginMethod
    fun requestNotifications(call: PluginCall) = onMain {
        // Resolves at once when no request is possible or needed; otherwise the permission
        // callback resolves with readiness.
        if (Build.VERSION.SDK_INT < 33 ||
            getPermissionState("notifications") == PermissionState.GRANTED
        ) {
            call.resolve(readiness())
        } else requestPermissionForAlias("notifications", call, "readinessAfterRequest")
    }

    @PermissionCallback
    private fun readinessAfterRequest(call: PluginCall) = call.resolve(readiness())

    @PluginMethod
    fun requestBackground(call: PluginCall) = onMain {
        if (AgentReadiness.backgroundAllowed(context)) {
            call.resolve(readiness())
            return@onMain
        }
        val now = SystemClock.elapsedRealtime()
        // A second tap within 3000 ms of elapsed time resolves without opening the system dialog
        // again.
        if (now - backgroundRequestedAt < 3_000) {
            call.resolve(readiness())
            return@onMain
        }
        // Stamped before opening, so a failed open still starts the debounce window.
        backgroundRequestedAt = now
        val opened = open(Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ))
        if (opened) call.resolve(readiness()) else call.reject(
            "Не удалось открыть запрос. Откройте настройки батареи вручную.")
    }

    @PluginMethod
    fun openBackgroundSettings(call: PluginCall) = onMain {
        // Tries the intents in order and stops at the first one that starts.
        val opened = AgentReadiness.backgroundSettingsIntents(context, Build.MANUFACTURER)
            .any(::open)
        if (opened) call.resolve(readiness()) else call.reject("Не удалось открыть настройки батареи")
    }

    @PluginMethod
    fun systemBars(call: PluginCall) = onMain {
        // The color must parse with Color.parseColor. Without a window the call resolves and
        // nothing changes.
        val color = call.getString("color")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        if (color == null) {
            call.reject("Некорректный цвет")
            return@onMain
        }
        val dark = call.getBoolean("dark") == true
        val window = activity?.window
        if (window == null) {
            call.resolve()
            return@onMain
        }
        @Suppress("DEPRECATION")
        window.statusBarColor = color
        @Suppress("DEPRECATION")
        window.navigationBarColor = color
        window.decorView.setBackgroundColor(color)
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // dark true turns the light appearance off, so bar icons are drawn light for a dark
        // background.
        insets?.isAppearanceLightStatusBars = !dark
        insets?.isAppearanceLightNavigationBars = !dark
        call.resolve()
    }

    @PluginMethod
    fun backHandling(call: PluginCall) = onMain {
        back.isEnabled = call.getBoolean("enabled") == true
        call.resolve()
    }

    // Returns false instead of throwing when no activity can handle the intent or starting it
    // fails.
    private fun open(intent: Intent) = try {
        (activity ?: context).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }

    // Sends an authenticated request and resolves with the JSON answer. The credential captured
    // before sending must still match the owner and company when the answer arrives, otherwise the
    // call is rejected whatever the result. A first 401 refreshes the token and repeats once with
    // retry false; a second 401 or a failed refresh rejects.
    private fun authorizedRequest(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        query: Map<String, String>? = null,
        call: PluginCall,
        retry: Boolean = true,
    ) {
        val owner = credential ?: run {
            call.reject("Войдите в Fieldnote")
            return
        }
        AgentApi.request(path, method, body, token = owner.token, query = query, completion = { result ->
            val current = credential
            if (current == null || current.owner != owner.owner || current.company != owner.company) {
                call.reject("Вход изменился")
            } else result.onSuccess { call.resolve(JSObject.fromJSONObject(it)) }
                .onFailure {
                    if (retry && (it as? AgentApiException)?.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        AgentRuntime.refresh { refresh ->
                            if (refresh == null) authorizedRequest(path, method, body, query, call, false)
                            else call.reject("Для продолжения войдите в тот же аккаунт")
                        }
                    } else call.reject(it.message)
                }
        })
    }

    private fun listRequest(path: String, call: PluginCall) = onMain {
        // Search and offset become the list query, and the request is sent from the main looper.
        authorizedRequest(path,
            query = AgentIds.listQuery(call.getString("search"), call.getInt("offset")),
            call = call)
    }

    private fun historyRequest(call: PluginCall, suffix: String = "", method: String = "GET") {
        // An id that historyPath rejects fails at once, off the main looper. Otherwise suffix and
        // method choose detail, analysis or delete.
        val path = call.getString("id")?.let(AgentIds::historyPath)
        if (path == null) call.reject("Запись не найдена")
        else onMain {
            authorizedRequest("recorder/history/$path$suffix", method, call = call)
        }
    }
    @PluginMethod
    fun history(call: PluginCall) = onMain {
        val query = AgentIds.listQuery(call.getString("search"), call.getInt("offset"))
        // Only meeting, shift or dictation is passed as kind; any other value is dropped.
        call.getString("kind")?.takeIf { it in setOf("meeting", "shift", "dictation") }?.let {
            query["kind"] = it
        }
        authorizedRequest("recorder/history", query = query, call = call)
    }

    @PluginMethod
    fun historyDetail(call: PluginCall) = historyRequest(call)

    @PluginMethod
    fun historyAnalysis(call: PluginCall) = historyRequest(call, "/analysis")

    @PluginMethod
    fun historyPeaks(call: PluginCall) {
        val path = call.getString("id")?.let(AgentIds::historyPath)
        if (path == null) call.reject("Запись не найдена")
        else onMain {
            // Always asks for 200 buckets.
            authorizedRequest("recorder/history/$path/peaks", query = mapOf("buckets" to "200"), call = call)
        }
    }

    @PluginMethod
    fun historyDelete(call: PluginCall) = historyRequest(call, method = "DELETE")

    @PluginMethod
    fun destinationPreferences(call: PluginCall) = onMain {
        val body = call.getObject("destination", null)
        // Without a destination it reads preferences. With one, it PATCHes the destination wrapped
        // under a destination key, unlike themePreferences, which sends its object unwrapped.
        if (body == null) authorizedRequest("recorder/preferences", call = call)
        else authorizedRequest("recorder/preferences", "PATCH",
            JSONObject().put("destination", body), call = call)
    }

    @PluginMethod
    fun destinationPages(call: PluginCall) = listRequest("recorder/destinations/pages", call)

    @PluginMethod
    fun destinationBoards(call: PluginCall) = listRequest("recorder/destinations/boards", call)

    @PluginMethod
    fun deals(call: PluginCall) = listRequest("recorder/deals", call)

    @PluginMethod
    fun contextOptions(call: PluginCall) = listRequest("recorder/context-options", call)

    @PluginMethod
    fun moveRecording(call: PluginCall) {
        val id = call.getString("id")?.let(AgentIds::recordingUuid)
        val body = call.getObject("destination", null)
        // An id that fails recordingUuid and a missing destination get the same not-found
        // rejection.
        if (id == null || body == null) call.reject("Запись не найдена")
        else onMain { authorizedRequest("recorder/recordings/$id/destination", "PATCH", body, call = call) }
    }

    @PluginMethod
    fun updateContext(call: PluginCall) {
        val id = call.getString("id")?.let(AgentIds::recordingUuid)
        val body = call.getObject("context", null)
        if (id == null || body == null) {
            call.reject("Укажите контекст записи")
            return
        }
        val title = body.stringOrNull("title").orEmpty()
        val note = body.stringOrNull("note").orEmpty()
        val participants = body.stringOrNull("participants").orEmpty()
        // Length limits, counted in UTF-16 characters, are checked before any network or store
        // access: title 160, note 4000, participants 1000. Missing fields count as empty.
        if (title.length > 160 || note.length > 4_000 || participants.length > 1_000) {
            call.reject("Сократите текст контекста")
            return
        }
        onMain {
            val owner = credential ?: run {
                call.reject("Войдите в Fieldnote")
                return@onMain
            }
            val pending = AgentRuntime.jobs.get(id)
            // Jobs not in the local store, or belonging to another account, are updated on the
            // server directly.
            if (pending == null || !UploadPlan.owned(pending, owner.owner, owner.company)) {
                authorizedRequest("recorder/recordings/$id/context", "PATCH", body, call = call)
            } else try {
                // A local job stores the context and bumps contextRevision. The queue's context
                // step sends it later, so the answer carries pending true.
                AgentRuntime.jobs.update(id) { job ->
                    job.copy(
                        context = body.toString(),
                        contextRevision = job.contextRevision + 1,
                        contextMessage = null,
                    )
                }
                AgentUploadQueue.pump()
                call.resolve(JSObject().put("context", body).put("pending", true))
            } catch (error: AgentFailure) {
                call.reject(error.message)
            }
        }
    }

    @PluginMethod
    fun inputs(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Сначала завершите запись или проверку микрофонов")
            return@onMain
        }
        // Without microphone permission the result comes from inputsAfterPermission instead.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "inputsAfterPermission")
            return@onMain
        }
        call.resolve(snapshot())
    }

    @PermissionCallback
    private fun inputsAfterPermission(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Разрешите доступ к микрофону в настройках телефона")
            return
        }
        call.resolve(snapshot())
    }

    @PluginMethod
    fun start(call: PluginCall) = onMain {
        val mode = call.getString("mode")
        // First link of the start chain: the recorder must be idle and the mode work or device.
        // Then come a 100 MiB (104857600 bytes) free-space check and the microphone permission.
        if (AgentRecorder.busy || mode !in setOf("work", "device")) {
            call.reject("Дождитесь завершения предыдущего действия")
            return@onMain
        }
        // Свободное место проверяется до запроса разрешений.
        if (context.filesDir.usableSpace < 100L * 1024 * 1024) {
            call.reject("На телефоне мало свободного места. Освободите не менее 100 МБ перед записью.")
            return@onMain
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "startAfterMicrophone")
            return@onMain
        }
        startAfterMicrophone(call)
    }

    @PermissionCallback
    private fun startAfterMicrophone(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Разрешите доступ к микрофону в настройках телефона")
            return
        }
        // Notification permission is asked only on API 33 and above and only while it is still
        // prompt. A denial does not block recording.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") == PermissionState.PROMPT) {
            requestPermissionForAlias("notifications", call, "startAfterNotifications")
            return
        }
        startAfterNotifications(call)
    }

    @PermissionCallback
    private fun startAfterNotifications(call: PluginCall) {
        // Offline goes straight to an offline start. Online, the token is refreshed first: an
        // unreachable server still falls back to offline, and any other refresh error rejects.
        if (!AgentRuntime.network.online) {
            authorizeRecording(call, offline = true)
            return
        }
        AgentRuntime.refresh { error ->
            if (error == null) authorizeRecording(call)
            else if (unreachable(error)) authorizeRecording(call, offline = true)
            else call.reject(error.message)
        }
    }

    // Status 0 or any 5xx counts as unreachable, so 503 does and 403 does not. Errors without an
    // API status never count.
    private fun unreachable(error: Throwable) =
        (error as? AgentApiException)?.let { it.status == 0 || it.status >= 500 } == true

    // Creates the job and starts recording, either after the server authorizes it or, offline,
    // after OfflineStart allows it locally from the stored profile.
    private fun authorizeRecording(call: PluginCall, offline: Boolean = false) {
        val owner = credential ?: run {
            call.reject("Войдите в Fieldnote")
            return
        }
        val mode = call.getString("mode") ?: run {
            call.reject("Некорректный режим записи")
            return
        }
        val saved = AgentInputs.find(context, call.getString("inputId").orEmpty()) ?: run {
            call.reject("Выбранный микрофон отключён")
            return
        }
        val device = call.getInt("deviceId")
        // The key scopes the reserved id to one employee, company, mode and device, with 0 when no
        // deviceId is given. Example: "zenreria.pending-start.7.3.work.0". Another account or mode
        // never reuses this id.
        val pendingKey = "zenreria.pending-start.${owner.owner}.${owner.company}.$mode.${device ?: 0}"
        // Сохранённый id переиспользуется, пока задание с ним ещё не создано.
        val prepared = settings.getString(pendingKey, null)
            ?.takeIf { AgentRuntime.jobs.get(it) == null }
        // The id is stored before any request, so a retried start, including the offline fallback
        // after a failed POST, reuses it.
        val jobId = prepared ?: UUID.randomUUID().toString()
        settings.edit().putString(pendingKey, jobId).apply()
        val body = JSONObject().put("id", jobId).put("mode", mode)
        call.getObject("context", null)?.let { body.put("context", it) }
        // deviceId is sent only for device mode.
        if (mode == "device") body.put("deviceId", device)
        call.getBoolean("realtime")?.let { body.put("realtime", it) }
        call.getString("captureMode")?.let { body.put("captureMode", it) }
        call.getObject("destination", null)?.let { body.put("destination", it) }
        body.put("client", agentClient())
        // Transcript mode applies only to work recordings, and copying only to mode now with
        // copyText true.
        val transcriptMode = call.getString("transcriptMode")?.takeIf { mode == "work" && it in setOf("queue", "now") }
        val copyNow = transcriptMode == "now" && call.getBoolean("copyText") == true
        if (offline) {
            val profile = owner.profile?.let { runCatching { JSONObject(it) }.getOrNull() }
            // A denial drops the reserved id, so the next start picks a new one.
            val limit = when (val decision = OfflineStart.decide(mode, profile, device, System.currentTimeMillis())) {
                is OfflineStart.Allowed -> decision.maxSeconds
                is OfflineStart.Denied -> {
                    settings.edit().remove(pendingKey).apply()
                    call.reject(decision.message)
                    return
                }
            }
            // The offline job keeps a copy of the start body with a start time, which the queue's
            // register step replays. Device starts are stored with realtime false.
            val offlineStart = JSONObject(body.toString())
                .put("startedAt", java.time.Instant.now().toString())
                .apply { if (mode == "device") put("realtime", false) }
            val job = AgentJob(
                jobId, owner.owner, owner.company, mode, limit,
                System.currentTimeMillis() + limit * 1_000L, saved.sampleRate,
                startRequest = offlineStart.toString(),
                context = call.getObject("context", null)?.toString(),
                transcriptMode = transcriptMode, copyText = copyNow,
            )
            beginRecording(call, job, saved, pendingKey)
            return
        }
        val requestSentAt = SystemClock.elapsedRealtime()
        AgentApi.request("recorder/recordings", "POST", body, token = owner.token, completion = { result ->
            result.onFailure {
                // An unreachable server during authorization leads to an offline start with the
                // same reserved id.
                if (unreachable(it)) authorizeRecording(call, offline = true)
                else call.reject(it.message)
                return@request
            }
            val data = result.getOrThrow()
            val maxSeconds = data.intOrNull("maxSeconds")
            val captureUntil = data.stringOrNull("captureUntil")?.let {
                runCatching { java.time.Instant.parse(it) }.getOrNull()
            }
            val serverTime = data.stringOrNull("serverTime")?.let {
                runCatching { java.time.Instant.parse(it) }.getOrNull()
            }
            if (maxSeconds == null || captureUntil == null || serverTime == null) {
                call.reject("Сервер не выдал разрешение на запись")
                return@request
            }
            // Серверная граница уменьшается на время ответа авторизации.
            val roundTripSeconds = (SystemClock.elapsedRealtime() - requestSentAt) /
                1_000L
            val serverLimit = captureUntil.toEpochMilli() - serverTime.toEpochMilli()
            val deadline = minOf(maxSeconds.toLong(), serverLimit / 1_000L - roundTripSeconds).toInt()
            if (deadline <= 0) {
                settings.edit().remove(pendingKey).apply()
                call.reject("Разрешение истекло. Начните новую запись.")
                return@request
            }
            val job = AgentJob(
                jobId, owner.owner, owner.company, mode, deadline,
                System.currentTimeMillis() + deadline * 1_000L, saved.sampleRate,
                title = data.stringOrNull("title"), context = call.getObject("context", null)?.toString(),
                transcriptMode = transcriptMode, copyText = copyNow,
                captureMode = if (mode == "device") {
                    call.getString("captureMode")
                } else null,
                sessionId = (data.opt("sessionId") as? Number)?.toLong(),
                realtime = mode == "device" && call.getBoolean("realtime") == true,
            )
            beginRecording(call, job, saved, pendingKey)
        })
    }

    /** Открывает live-поток для задания, если он нужен. */
    private fun liveStream(
        job: AgentJob,
        saved: AgentInput,
        liveText: Boolean,
    ): AgentLiveTranscript? {
        // Without a credential no stream is opened.
        val owner = credential ?: return null
        val startedOffline = job.startRequest != null
        // The token is read at each use, so a token refreshed during recording is picked up.
        val currentToken = { AgentRuntime.credential?.token }
        // Jobs started offline never stream. Work jobs stream only when liveText was asked and
        // forward text as liveTranscript events. Device jobs stream only with realtime and a
        // server session id, without a result callback.
        val stream =
            if (!startedOffline && job.mode == "work" && liveText) {
                AgentLiveTranscript(currentToken, owner.owner, owner.company, saved.sampleRate,
                    recordingId = job.id,
                    onResult = { text, final ->
                        notifyListeners("liveTranscript", JSObject()
                            .put("id", job.id)
                            .put("text", text)
                            .put("isFinal", final))
                    })
            } else if (!startedOffline && job.mode == "device" && job.realtime && job.sessionId != null) {
                AgentLiveTranscript(currentToken, owner.owner, owner.company, saved.sampleRate,
                    sessionId = job.sessionId)
            } else {
                null
            }
        // The stream is started here, before AgentRecorder.start receives it.
        stream?.start()
        return stream
    }

    private fun beginRecording(call: PluginCall, job: AgentJob, saved: AgentInput, pendingKey: String) {
        try {
            // The job is saved before the recorder starts, so a failed save rejects while nothing
            // is recording.
            AgentRuntime.jobs.save(job)
        } catch (error: AgentFailure) {
            call.reject(error.message)
            return
        }
        // Runs when the recorder reports its start. The reserved id is released in both cases,
        // because the job now exists.
        val start = { result: Throwable? ->
            settings.edit().remove(pendingKey).apply()
            if (result != null) {
                val message = (result as? AgentFailure)?.message
                    ?: "Не удалось запустить выбранный микрофон. Переподключите гарнитуру и обновите список микрофонов."
                // On failure the saved job is marked stopped with the message, ignoring store
                // errors, and the queue is pumped.
                runCatching {
                    AgentRuntime.jobs.update(job.id) {
                        it.copy(stopped = true, message = message)
                    }
                }
                AgentUploadQueue.pump()
                call.reject(message)
            } else {
                AgentUploadQueue.errorMessage = null
                // Offline-started jobs carry a startRequest for the queue to replay, so the
                // background worker is scheduled as well.
                if (job.startRequest != null) AgentUploadQueue.scheduleBackground(context)
                call.resolve(snapshot())
            }
        }
        AgentRecorder.start(
            context,
            job,
            saved,
            liveStream(job, saved, call.getBoolean("liveText") == true),
            start,
        )
    }

    @PluginMethod
    fun stop(call: PluginCall) = onMain {
        // With nothing recording it just resolves; otherwise it resolves or rejects from the
        // recorder's result.
        if (AgentRecorder.snapshot() == null) {
            call.resolve(snapshot())
            return@onMain
        }
        AgentRecorder.stop(null) { result ->
            result?.let { call.reject(it.message) } ?: call.resolve(snapshot())
        }
    }

    @PluginMethod
    fun resumeShift(call: PluginCall) = onMain {
        if (AgentRecorder.busy) {
            call.reject("Дождитесь завершения предыдущего действия")
            return@onMain
        }
        // Same idle and 100 MiB checks as start; this chain asks for no notification permission.
        if (context.filesDir.usableSpace < 100L * 1024 * 1024) {
            call.reject("На телефоне мало свободного места. Освободите не менее 100 МБ, чтобы продолжить смену.")
            return@onMain
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "resumeAfterMicrophone")
            return@onMain
        }
        resumeAfterMicrophone(call)
    }

    @PermissionCallback
    private fun resumeAfterMicrophone(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Разрешите доступ к микрофону в настройках телефона")
            return
        }
        val owner = credential ?: run {
            call.reject("Войдите в Fieldnote")
            return
        }
        // Only an interrupted, not yet stopped job of this account can resume.
        val job = AgentRuntime.jobs.get(call.getString("id").orEmpty())
            ?.takeIf { UploadPlan.owned(it, owner.owner, owner.company) }
            ?.takeIf { it.interrupted && !it.stopped }
        if (job == null) {
            call.reject("Эту смену уже нельзя продолжить")
            return
        }
        // With less than MIN_RESUME_SECONDS left, the shift is closed and its recording handed to
        // upload instead of resumed.
        if (AgentJobStore.remainingSeconds(job, System.currentTimeMillis()) < AgentJobStore.MIN_RESUME_SECONDS) {
            closeShift(job.id, AgentJobStore.SHIFT_EXPIRED)
            call.reject("Время смены закончилось. Записанное отправлено.")
            return
        }
        val saved = AgentInputs.find(context, call.getString("inputId").orEmpty()) ?: run {
            call.reject("Выбранный микрофон отключён. Подключите его или выберите другой.")
            return
        }
        // Resumes with the new input's sample rate and clears the interruption before starting. A
        // null update result rejects.
        val updated = AgentRuntime.jobs.update(job.id) {
            it.copy(sampleRate = saved.sampleRate, stopReason = null, interrupted = false)
        } ?: run {
            call.reject("Эту смену уже нельзя продолжить")
            return
        }
        AgentNotifications.cancelResult(context, job.id)
        // No live text for resumed shifts; a device realtime job may still stream through
        // liveStream.
        AgentRecorder.start(context, updated, saved, liveStream(updated, saved, false)) {
            it?.let {
                val message = (it as? AgentFailure)?.message
                    ?: "Не удалось запустить выбранный микрофон. Переподключите его и повторите."
                // A failed start puts the job back to interrupted with the failure as stopReason,
                // so the shift can be resumed or finished.
                runCatching {
                    AgentRuntime.jobs.update(job.id) { pending ->
                        pending.copy(stopReason = message, interrupted = true)
                    }
                }
                call.reject(message)
            } ?: call.resolve(snapshot())
        }
    }

    @PluginMethod
    fun finishShift(call: PluginCall) = onMain {
        val owner = credential ?: run {
            call.reject("Войдите в Fieldnote")
            return@onMain
        }
        val job = AgentRuntime.jobs.get(call.getString("id").orEmpty())
            ?.takeIf { UploadPlan.owned(it, owner.owner, owner.company) }
            ?.takeIf { it.interrupted && !it.stopped }
        // A matching interrupted shift is closed with its stored stopReason. The call resolves
        // either way.
        if (job != null) closeShift(job.id, job.stopReason)
        call.resolve(snapshot())
    }

    // Marks the job stopped and no longer interrupted, ignoring store errors. It then clears the
    // job's notification and starts the upload both now and through the background worker.
    private fun closeShift(id: String, reason: String?) {
        runCatching {
            AgentRuntime.jobs.update(id) { it.copy(stopped = true, stopReason = reason, interrupted = false) }
        }
        AgentNotifications.cancelResult(context, id)
        AgentUploadQueue.pump()
        AgentUploadQueue.scheduleBackground(context)
    }

    @PluginMethod
    fun retry(call: PluginCall) = onMain {
        // Signed out, this resolves without doing anything.
        if (credential == null) {
            call.resolve()
            return@onMain
        }
        AgentRuntime.refresh { error ->
            error?.let { call.reject(it.message) } ?: run {
                // After a successful refresh, recovery runs if the recorder is idle and
                // waiting_auth jobs are reset. A refresh error rejects.
                if (!AgentRecorder.busy) AgentUploadQueue.recover()
                AgentUploadQueue.resumeAuthentication()
                call.resolve()
            }
        }
    }
}
