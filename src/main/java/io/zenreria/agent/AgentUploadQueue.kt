/*
 * Moves recorded jobs from local storage to the server, using one dedicated thread. pump, recover
 * and resumeAuthentication post work to that thread, drainBlocking waits for it, and the backoff
 * timer also fires on it, so drain and perform never overlap and retry is only touched there.
 * drain keeps asking UploadPlan for the next step of the signed-in account and passes it to
 * perform. perform sends the register, context, segment or finish request and writes the outcome
 * back into the job store. On failure perform stores a delivery state on the job; for transient
 * errors it schedules a delayed retry on the same thread and a network-constrained WorkManager
 * job, whose worker calls drainBlocking.
 */
package io.zenreria.agent

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/** Recovers, uploads, retries and finishes recording jobs on a single background thread. */
object AgentUploadQueue {
    /**
     * Every drain, perform and timer callback runs on this single thread in submission order,
     * which keeps the queue's job updates in sequence.
     */
    private val executor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "zenreria-uploads")
        }
    /**
     * Handle of the scheduled backoff retry. It is read and written only from tasks on executor,
     * so it needs no locking. While it is pending, drain returns at once.
     */
    private var retry: ScheduledFuture<*>? = null
    /**
     * Last recovery failure text. It is written on the queue thread, read by the plugin's snapshot
     * and cleared when a recording starts. It is volatile so those other threads see the latest
     * value.
     */
    @Volatile var errorMessage: String? = null

    /**
     * Queues a drain without waiting. If a drain is already running, this one runs after it and
     * picks up any newly added steps.
     */
    fun pump() {
        executor.execute(::drain)
    }

    /** Drains on the queue thread, ignoring a pending retry, and reports whether a job still waits for the network. */
    fun drainBlocking(): Boolean =
        executor.submit<Boolean> {
            // Cancelling without interrupting and clearing the handle lets drain proceed instead
            // of deferring to the timer. The worker turns a true result from waitingForNetwork
            // into a retry.
            retry?.cancel(false)
            retry = null
            drain()
            waitingForNetwork()
        }.get()

    /** Recovers every job except the one being recorded, then drains the queue. */
    fun recover() {
        executor.execute {
            // Read when the task runs, not when recover is called, so a recording started in
            // between is still skipped.
            val activeId = AgentRecorder.activeId
            AgentRuntime.jobs.all().forEach { job ->
                if (job.id == activeId) return@forEach
                try {
                    // Each job is recovered with a callback that hands PCM data, a segment index
                    // and a sample rate to AacEncoder.segment. The returned job is then compared
                    // with the state before recovery.
                    val recovered = AgentJobStore.recover(AgentRuntime.jobs, job) { pcm, index, sampleRate ->
                        AacEncoder.segment(pcm, index, sampleRate)
                    }
                    // Notifies only on the transition into interrupted, so repeated recover calls
                    // on every resume do not post the same notice again.
                    if (recovered.interrupted && !job.interrupted) {
                        AgentNotifications.interrupted(AgentRuntime.app, recovered)
                    }
                    // A job that was interrupted and is now stopped no longer needs its result
                    // notification.
                    if (job.interrupted && recovered.stopped) {
                        AgentNotifications.cancelResult(AgentRuntime.app, job.id)
                    }
                } catch (error: Exception) {
                    // Failures are caught per job, so the remaining jobs are still recovered. With
                    // several failures only the last message remains.
                    errorMessage = "Не удалось восстановить часть записи. Файлы сохранены на телефоне: ${error.message}"
                }
            }
            // Draining starts only after every job has been recovered, so UploadPlan sees the
            // recovered segments.
            drain()
        }
    }

    /** Resets this account's jobs that wait for authentication and drains again. */
    fun resumeAuthentication() {
        executor.execute {
            // Without a credential nothing is reset and no drain runs.
            val credential = AgentRuntime.credential ?: return@execute
            AgentRuntime.jobs.all()
                .filter { UploadPlan.owned(it, credential.owner, credential.company) && it.deliveryState == "waiting_auth" }
                .forEach {
                    // Clearing deliveryState, message and authRetried gives each job a fresh
                    // single 401 retry in perform.
                    AgentRuntime.jobs.update(it.id) { job ->
                        job.copy(message = null, deliveryState = null, authRetried = false)
                    }
                }
            drain()
        }
    }

    /**
     * True when any stored job, of any account, still needs the network. That means a job marked
     * waiting_network, a stopped job that is neither delivered nor given a delivery state, or an
     * interrupted job with segments not yet uploaded.
     */
    private fun waitingForNetwork(): Boolean = AgentRuntime.jobs.all().any {
        it.deliveryState == "waiting_network" ||
            (it.stopped && !it.delivered && it.deliveryState == null) ||
            (it.interrupted && it.segments.any { segment -> !segment.uploaded })
    }

    /**
     * Runs steps until there is no credential, the device is offline, UploadPlan has no step, or
     * perform asks to stop. Credential, network and job list are read afresh on each pass, so the
     * next step sees perform's update and any token replaced during a 401 refresh.
     */
    private fun drain() {
        // A pending retry timer owns the next attempt.
        if (retry?.isDone == false) return
        val network = AgentRuntime.network
        while (true) {
            val credential = AgentRuntime.credential ?: return
            if (!network.online) return
            val next = UploadPlan.next(AgentRuntime.jobs.all(), credential.owner, credential.company) ?: return
            if (!perform(next, credential)) return
        }
    }

    /** @return true when draining can continue with the next step. */
    private fun perform(step: UploadPlan.Step, credential: AgentCredential): Boolean {
        val id = step.job.id
        // Folder holding the job's segment files; only the segment step uses it.
        val folder = AgentRuntime.jobs.folder(id)
        try {
            when (step) {
                is UploadPlan.Register -> {
                    // Registers a job that was started offline by replaying its stored start body.
                    // An absent body sends an empty object.
                    val response = AgentApi.send(
                        "recorder/recordings",
                        "POST",
                        JSONObject(step.job.startRequest ?: "{}"),
                        credential.token,
                    )
                    // A title already on the job wins over the server's. startRequest is cleared
                    // once the server has accepted it, and the counters reset for the next step.
                    AgentRuntime.jobs.update(id) {
                        it.copy(
                            title = it.title ?: response.stringOrNull("title"),
                            message = null,
                            deliveryState = null,
                            attempts = 0,
                            authRetried = false,
                            startRequest = null,
                        )
                    }
                }
                is UploadPlan.Context -> {
                    AgentApi.send(
                        "recorder/recordings/$id/context",
                        "PATCH",
                        JSONObject(step.job.context ?: "{}"),
                        credential.token,
                    )
                    // contextUploadedRevision records which edit was sent, because updateContext
                    // bumps contextRevision on every change. A finished job goes back to delivered
                    // once its context is through.
                    AgentRuntime.jobs.update(id) {
                        it.copy(
                            message = null,
                            deliveryState = if (it.finished) "delivered" else null,
                            attempts = 0,
                            authRetried = false,
                            contextUploadedRevision = step.revision,
                            contextMessage = null,
                        )
                    }
                }
                is UploadPlan.Segment -> {
                    // The file name is stored with the segment; the file lives in the job's
                    // folder.
                    val file = File(folder, step.segment.filename)
                    val accepted = AgentApi.upload(
                        "recorder/recordings/$id/segments/${step.segment.index}",
                        file,
                        credential.token,
                    )
                    // The hash the server reports must equal the one recorded locally. The thrown
                    // error goes through the same catch as server errors, so the segment stays not
                    // uploaded and its file is kept.
                    if (accepted.stringOrNull("sha256") != step.segment.sha256) {
                        throw AgentApiException(
                            422,
                            "HASH_CONFLICT",
                            "Контрольная сумма не совпала. Файл сохранён на телефоне; обратитесь в поддержку.",
                            null,
                        )
                    }
                    AgentRuntime.jobs.update(id) { job ->
                        job.copy(
                            segments = job.segments.map {
                                // Only the segment with this index is flagged uploaded; the others
                                // keep their state.
                                if (it.index == step.segment.index) it.copy(uploaded = true) else it
                            },
                            message = null,
                            deliveryState = null,
                            attempts = 0,
                            authRetried = false,
                        )
                    }
                    // The local file is deleted only after the job records the upload, so an
                    // earlier failure leaves it on disk for the next attempt.
                    file.delete()
                }
                is UploadPlan.Finish -> {
                    // The body declares how many segments the job has. A transcript request is
                    // added only for the modes queue and now, so a null or any other mode sends
                    // just the count.
                    val body = JSONObject().put("segments", step.job.segments.size)
                    step.job.transcriptMode?.takeIf { it == "queue" || it == "now" }
                        ?.let { body.put("transcript", JSONObject().put("mode", it)) }
                    val response = AgentApi.send(
                        "recorder/recordings/$id/finish",
                        "POST",
                        body,
                        credential.token,
                    )
                    // A response without accepted true throws AgentFailure, which carries no API
                    // status. The catch therefore skips the context, 401 and rejection branches,
                    // which need a status.
                    if (!response.optBoolean("accepted", false)) {
                        throw AgentFailure("Завершение не подтверждено")
                    }
                    // Text is taken only when the transcript status is ready and the trimmed text
                    // is not empty. Otherwise text stays null and the earlier transcriptText is
                    // kept.
                    val transcript = response.optJSONObject("transcript")
                        ?.takeIf { it.stringOrNull("status") == "ready" }
                    val text = transcript?.let { it.stringOrNull("text")?.trim() }?.takeIf { it.isNotEmpty() }
                    // Copied only when the job asked for it and the clipboard write succeeds. Once
                    // set, copied stays true on later finishes.
                    val copied = text != null && step.job.copyText &&
                        AgentClipboard.copy(AgentRuntime.app, text)
                    val updated = AgentRuntime.jobs.update(id) {
                        it.copy(
                            finished = true,
                            deliveryState = "delivered",
                            transcriptText = text ?: it.transcriptText,
                            copied = it.copied || copied,
                        )
                    }
                    // A finished job whose segment list is empty is removed from the store at
                    // once. Jobs with segments stay until the plugin's clearDelivered removes
                    // them.
                    if (updated?.segments?.isEmpty() == true) {
                        AgentRuntime.jobs.remove(id)
                    }
                    AgentNotifications.cancelResult(AgentRuntime.app, id)
                }
            }
            // Any successful step lets drain ask UploadPlan for the next one.
            return true
        } catch (error: Exception) {
            // The catch picks one outcome, in order: context rejection, closed account, 401, other
            // rejection, then transient failure with backoff. Returning true continues draining;
            // returning false stops it.
            val api = error as? AgentApiException
            val message = error.message ?: "Не удалось отправить запись"
            if (step is UploadPlan.Context && api != null && api.status in UploadPlan.REJECTED) {
                // A rejected context keeps the uploaded audio; only the review message is set.
                AgentRuntime.jobs.update(id) {
                    it.copy(
                        message = message,
                        contextRejectedRevision = step.revision,
                        contextMessage =
                            "Контекст не принят. Аудио сохранено; уточните связь с клиентом или сделкой.",
                    )
                }
                return true
            }
            // Checked before the 401 branch, so a closed-account response never triggers a token
            // refresh.
            if (AgentRuntime.isAccountClosed(api)) {
                // Access was revoked: keep local audio and metadata, and close the account.
                AgentRuntime.jobs.update(id) {
                    it.copy(deliveryState = "waiting_auth", message = message)
                }
                // drain stops after this. The job waits in waiting_auth until resumeAuthentication
                // resets it after a new login.
                AgentRuntime.closeAccount(credential.token, message)
                return false
            }
            if (api?.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Read from the step's copy of the job, which holds its value from before this
                // failure.
                val retried = step.job.authRetried
                AgentRuntime.jobs.update(id) {
                    it.copy(
                        authRetried = true,
                        deliveryState = "waiting_auth",
                        message = message,
                    )
                }
                // Stops when this job already had its one retry or refreshBlocking returns
                // non-null. Otherwise the state is cleared and returning true makes drain try the
                // step again with the refreshed credential. Example: first 401 and refresh returns
                // null, so it retries; a second 401 finds authRetried true and stops in
                // waiting_auth.
                if (retried || AgentRuntime.refreshBlocking() != null) {
                    return false
                }
                AgentRuntime.jobs.update(id) { it.copy(deliveryState = null) }
                return true
            }
            // Any other rejected status marks the job failed, and draining continues.
            if (api != null && api.status in UploadPlan.REJECTED) {
                AgentRuntime.jobs.update(id) {
                    it.copy(deliveryState = "failed", message = message)
                }
                return true
            }
            // Every remaining error counts as transient: attempts goes up by one and the job waits
            // for the network.
            val updated = AgentRuntime.jobs.update(id) {
                it.copy(
                    deliveryState = "waiting_network",
                    message = message,
                    attempts = it.attempts + 1,
                )
            }
            // backoffSeconds receives the new attempt count and any Retry-After value. The delay
            // is in seconds, so 30 becomes 30000 ms. The count falls back to 1 if the update
            // returns null.
            val delay = UploadPlan.backoffSeconds(updated?.attempts ?: 1, api?.retryAfterSeconds)
            // The timer task clears retry first, so the guard at the top of drain lets it through.
            retry = executor.schedule({
                retry = null
                drain()
            }, (delay * 1000).toLong(), TimeUnit.MILLISECONDS)
            // Also enqueues the WorkManager job, so a worker calls drainBlocking once the network
            // is connected.
            scheduleBackground(AgentRuntime.app)
            return false
        }
    }

    /**
     * Enqueues one network-constrained upload worker under a fixed unique name. KEEP leaves an
     * already enqueued or running request in place, so repeated calls do not stack workers. When
     * the worker returns retry, backoff is exponential from 30 seconds.
     */
    fun scheduleBackground(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(AgentUploadWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "zenreria-uploads",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
