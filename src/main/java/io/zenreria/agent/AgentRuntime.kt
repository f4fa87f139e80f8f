/*
 * Holds process-wide agent state set up once by init, which must run before other members are
 * read. Refresh is single-flight: refresh queues callbacks, sends one auth/refresh request and
 * hands its result to every queued callback, and refreshBlocking lets worker threads wait on that
 * path via the main looper. closeAccount drops the credential when the server reports the account
 * closed.
 */
package io.zenreria.agent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Orchestrace účtu + credential refresh.
 */
object AgentRuntime {
    lateinit var app: Context
        private set
    lateinit var settings: SharedPreferences
        private set
    lateinit var jobs: AgentJobStore
        private set
    lateinit var network: AgentNetwork
        private set

    private lateinit var credentials: AgentCredentialStore
    @Volatile var credential: AgentCredential? = null
        private set
    @Volatile var credentialError: String? = null

    private val main = Handler(Looper.getMainLooper())
    private val refreshWaiters = mutableListOf<(Throwable?) -> Unit>()
    const val APPEARANCE = "appearance"

    @Synchronized
    fun init(context: Context) {
        // Repeat calls do nothing, and together with @Synchronized this means only the first
        // context is kept.
        if (::app.isInitialized) return
        app = context.applicationContext
        settings = app.getSharedPreferences("zenreria.agent", Context.MODE_PRIVATE)
        settings.edit().remove("wifiOnly").apply()
        credentials = AgentCredentialStore(KeystoreCipher(), PreferencesSecretStorage(app))
        jobs = AgentJobStore(File(app.filesDir, "ZenreriaRecordings"))
        // An AgentFailure while loading keeps its message in credentialError and wipes the stored
        // credential, so the agent starts signed out.
        credential = try {
            credentials.load()
        } catch (failure: AgentFailure) {
            credentialError = failure.message
            runCatching { credentials.save(null) }
            null
        }
        AgentNotifications.createChannels(app)
        network = AgentNetwork(app) { AgentUploadQueue.pump() }
    }

    fun saveCredential(next: AgentCredential?) {
        credentials.save(next)
        credential = next
    }

    /** Jediný refresh credentialu současně; ostatní volání se zařadí do fronty. */
    fun refresh(completion: (Throwable?) -> Unit) {
        // Only the first queued caller starts a request; later callers just wait and get the same
        // result.
        refreshWaiters.add(completion)
        if (refreshWaiters.size > 1) return
        val snapshot = credential ?: run {
            finishRefresh(AgentFailure(credentialError ?: "Войдите в Zenreria Agent"))
            return
        }
        AgentApi.request("auth/refresh", "POST", JSONObject(), snapshot.token) { result ->
            result
                .onSuccess { body -> onRefreshed(snapshot, body) }
                .onFailure { err -> finishRefresh(err) }
        }
    }

    private fun onRefreshed(snapshot: AgentCredential, body: JSONObject) {
        val newToken = body.stringOrNull("token")
        val user = body.optJSONObject("user")
        // The new token is accepted only if the credential was not replaced meanwhile and the
        // returned user matches, e.g. a snapshot with owner 7 and company 3 fails against a reply
        // with id 7 and companyId 4.
        val identityOk = credential == snapshot &&
            !newToken.isNullOrEmpty() &&
            user != null &&
            user.intOrNull("id") == snapshot.owner &&
            user.intOrNull("companyId") == snapshot.company
        if (!identityOk) {
            finishRefresh(AgentFailure("Вход изменился. Войдите заново."))
            return
        }
        try {
            saveCredential(snapshot.copy(token = newToken))
            finishRefresh(null)
        } catch (failure: AgentFailure) {
            finishRefresh(failure)
        }
    }

    /** Blokující varianta pro worker thread. */
    fun refreshBlocking(): Throwable? {
        val latch = CountDownLatch(1)
        var error: Throwable? = AgentFailure("Не удалось обновить вход")
        // Refresh runs on the main looper, so calling this from the main thread would stall until
        // the 60-second timeout.
        main.post {
            refresh { result ->
                error = result
                latch.countDown()
            }
        }
        return if (latch.await(60, TimeUnit.SECONDS)) error
        else AgentFailure("Не удалось обновить вход")
    }

    private fun finishRefresh(error: Throwable?) {
        // Clearing before invoking lets a waiter start a fresh refresh instead of joining the
        // finished one.
        val waiters = refreshWaiters.toList()
        refreshWaiters.clear()
        for (waiter in waiters) waiter(error)
    }

    private val CLOSED_ACCOUNT_CODES = setOf(
        "ACCOUNT_DELETION_PENDING", "ACCOUNT_DELETED", "ACCESS_REVOKED", "COMPANY_CLOSED",
    )

    /**
     * True only for HTTP 403 whose code is in the closed-account set.
     */
    fun isAccountClosed(error: Throwable?): Boolean =
        error is AgentApiException && error.status == HttpURLConnection.HTTP_FORBIDDEN && error.code in CLOSED_ACCOUNT_CODES

    /** Server říká, že účet/firma je mrtvá: credential smazat (uložený i v paměti),
     *  pokud zrovna nepracuje AgentRecorder. Jen k zadanému [token] — mezitím přihlášený zpět nesmažeme.
     *  Vrací, zda se úloha zařadila na hlavní vlákno. */
    fun closeAccount(token: String, message: String): Boolean {
        return main.post {
            val current = credential
            // Matching the token keeps a login made after the failing request; while AgentRecorder
            // is busy only the error text is set and the credential stays.
            if (current != null && current.token == token) {
                credentialError = message
                if (!AgentRecorder.busy) runCatching { saveCredential(null) }
            }
        }
    }
}
