/*
 * Drives the upload queue end to end against the stub server. Jobs are written straight to disk as
 * the recorder would leave them, then the app is started and signed in. The tests wait for each
 * job's delivery state to settle. Jobs made before start() are picked up from disk, while those
 * made after it are handed over with AgentRuntime.jobs.save and AgentUploadQueue.pump. The cases
 * cover token expiry, a checksum mismatch, an unreachable server with delivery deferred to
 * WorkManager, rejected context, a closed account, crash recovery, interrupted shifts, clearing
 * and manual retry.
 */
package io.zenreria.agent

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueTest : AppTest() {
    /**
     * Root of the per-recording folders; each folder is named by the job id and holds audio plus
     * the manifest.
     */
    private val recordings get() = File(app.filesDir, "ZenreriaRecordings")

    /** A recording stopped while offline, with one encoded segment, as the recorder leaves it. */
    private fun offlineJob(sha: String? = null, vararg changes: (AgentJob) -> AgentJob): AgentJob {
        // Four thousand bytes of counting data give the file a real checksum; passing sha
        // overrides it so the upload sees a mismatch.
        val id = UUID.randomUUID().toString()
        val folder = File(recordings, id).apply { mkdirs() }
        val audio = File(folder, "0.m4a").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
        var job = AgentJob(id, 7, 3, "work", 300, System.currentTimeMillis() + 300_000, 48_000,
            segments = listOf(AgentSegment(0, audio.name, sha ?: AacEncoder.sha256(audio), seconds = 1.0)),
            stopped = true, startRequest = JSONObject().put("id", id).put("mode", "work").toString())
        // The changes run in the order given and before the manifest is written, so the copy on
        // disk already carries them.
        changes.forEach { job = it(job) }
        File(folder, AgentJobStore.MANIFEST).writeText(job.toJson().toString())
        return job
    }

    private fun stored(id: String) = AgentRuntime.jobs.get(id)!!

    @Test
    fun expiredTokenIsRefreshedOnceAndTheUploadRepeated() {
        start()
        signIn()
        val token = AgentRuntime.credential!!.token
        ok(web.call("start", options("mode" to "work", "inputId" to "builtin")))
        val id = AgentRecorder.activeId!!
        // The token is expired only after recording has begun, so the delivery that follows stop
        // has to refresh it; the token changing shows that a refresh happened.
        web.wait(0.5)
        stub.expireTokens()
        ok(web.call("stop"))
        web.waitUntil { deliveryState(id) == "delivered" }
        assertNotEquals(token, AgentRuntime.credential!!.token)
    }

    @Test
    fun segmentWhoseChecksumDiffersFailsOnlyItsJob() {
        // Two jobs share the queue: only the one whose stored checksum doesn't match its file
        // should fail, and its audio must stay on disk.
        val broken = offlineJob(sha = "0".repeat(64))
        val sound = offlineJob()
        start()
        signIn()
        web.waitUntil { deliveryState(sound.id) == "delivered" && deliveryState(broken.id) == "failed" }
        assertTrue(stored(broken.id).message!!.startsWith("Контрольная сумма не совпала"))
        assertTrue(File(recordings, "${broken.id}/0.m4a").isFile)
    }

    @Test
    fun unreachableServerWaitsAndTheWorkerDeliversLater() {
        start()
        signIn()
        // Port 1 on the local host refuses connections, and the queue is expected to treat that as
        // waiting for the network rather than as a failure.
        System.setProperty("zenreria.api.base", "http://127.0.0.1:1/api/desktop-agent/")
        val job = offlineJob().also(AgentRuntime.jobs::save)
        AgentUploadQueue.pump()
        web.waitUntil { stored(job.id).deliveryState == "waiting_network" }
        // One attempt is counted before delivery is deferred to the unique work named
        // zenreria-uploads.
        assertEquals(1, stored(job.id).attempts)
        val works = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("zenreria-uploads").get() }
        web.waitUntil { works().isNotEmpty() }
        val work = works().single()
        // Pointing back at the stub server before the work runs lets the deferred attempt succeed.
        System.setProperty("zenreria.api.base", server.url("/api/desktop-agent/").toString())
        // The system's job service runs the work once the network is there.
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        web.waitUntil { WorkManager.getInstance(app).getWorkInfoById(work.id).get().state == WorkInfo.State.SUCCEEDED }
        assertEquals("delivered", stored(job.id).deliveryState)
    }

    @Test
    fun rejectedContextKeepsTheAudioAndTheQueueGoesOn() {
        // No startRequest means the recording was never registered; contextRevision 1 with this
        // context is what the server refuses.
        val job = offlineJob(changes = arrayOf({ it.copy(startRequest = null, contextRevision = 1, context = "{\"title\":\"x\"}") }))
        start()
        signIn()
        web.waitUntil { stored(job.id).contextRejectedRevision == 1 }
        assertEquals("Контекст не принят. Аудио сохранено; уточните связь с клиентом или сделкой.", stored(job.id).contextMessage)
        // The recording itself was never registered, so its segment is refused too.
        web.waitUntil { stored(job.id).deliveryState == "failed" }
    }

    @Test
    fun closedAccountStopsTheQueueAndEndsTheSignIn() {
        start()
        signIn()
        // With the account marked for deletion, the next request finds no access. This clears the
        // credential and parks the job in waiting_auth instead of failing it.
        stub.account("anna@example.com")!!.deletionPending = true
        val job = offlineJob().also(AgentRuntime.jobs::save)
        AgentUploadQueue.pump()
        web.waitUntil { AgentRuntime.credential == null }
        assertEquals("waiting_auth", stored(job.id).deliveryState)
        assertEquals("Нет доступа. Обратитесь к администратору компании.", AgentRuntime.credentialError)
    }

    /** A recording the app was killed in: its manifest and one second of raw PCM not yet encoded. */
    private fun crashedJob(shift: Boolean): AgentJob {
        val job = offlineJob(changes = arrayOf({ job ->
            job.copy(segments = emptyList(), stopped = false, maxSeconds = 3600, deadline = System.currentTimeMillis() + 3_600_000,
                captureMode = if (shift) "shift" else null, mode = if (shift) "device" else "work",
                startRequest = JSONObject(job.startRequest!!).put("mode", if (shift) "device" else "work").put("deviceId", 11).toString())
        }))
        // Only the raw PCM remains, as if the crash came before encoding.
        File(recordings, "${job.id}/0.m4a").delete()
        // These 96 000 bytes at the job's 48 000 Hz rate are expected to come out as 1.0 recorded
        // second, which is two bytes per sample.
        File(recordings, "${job.id}/0.pcm").writeBytes(ByteArray(96_000) { (it % 7).toByte() })
        return job
    }

    @Test
    fun leftoverAudioIsEncodedAfterACrashAndSent() {
        val job = crashedJob(shift = false)
        start()
        signIn()
        web.waitUntil { deliveryState(job.id) == "delivered" }
        // Recovery marks the job as stopped by a crash and deletes the raw file once it is
        // encoded.
        assertEquals(AgentJobStore.STOPPED_BY_CRASH, stored(job.id).stopReason)
        assertEquals(1.0, stored(job.id).recordedSeconds!!, 0.001)
        assertEquals(false, File(recordings, "${job.id}/0.pcm").exists())
    }

    @Test
    fun interruptedShiftsResumeOrFinish() {
        val resumed = crashedJob(shift = true)
        val finished = crashedJob(shift = true)
        start()
        signIn()
        // Recovery leaves shifts with time remaining interrupted rather than stopped, and two
        // notifications are expected to be showing at that point.
        web.waitUntil { deliveryState(resumed.id) == "interrupted" && deliveryState(finished.id) == "interrupted" }
        assertEquals(2, app.getSystemService(android.app.NotificationManager::class.java).activeNotifications.size)
        ok(web.call("resumeShift", options("id" to resumed.id, "inputId" to "builtin")))
        assertEquals(resumed.id, AgentRecorder.activeId)
        ok(web.call("stop"))
        ok(web.call("finishShift", options("id" to finished.id)))
        web.waitUntil { deliveryState(resumed.id) == "delivered" && deliveryState(finished.id) == "delivered" }
        // The resumed shift keeps its recovered segment and gains one more from the new capture.
        assertEquals(2, stored(resumed.id).segments.size)
        assertEquals(AgentJobStore.SHIFT_STOPPED_BY_SYSTEM, stored(finished.id).stopReason)
    }

    @Test
    fun clearDeliveredRemovesDeliveredRecordings() {
        val job = offlineJob()
        start()
        signIn()
        web.waitUntil { deliveryState(job.id) == "delivered" }
        // The queue in the reply is empty and the recording's folder is gone from disk.
        assertEquals(0, ok(web.call("clearDelivered")).getJSONArray("queue").length())
        assertEquals(false, File(recordings, job.id).exists())
    }

    @Test
    fun retryResumesJobsThatWaitedForSignIn() {
        start()
        signIn()
        // With authRetried set, pump leaves the job in waiting_auth, as the half-second check
        // shows; only the retry call releases it.
        val job = offlineJob(changes = arrayOf({ it.copy(deliveryState = "waiting_auth", authRetried = true) }))
        AgentRuntime.jobs.save(job)
        AgentUploadQueue.pump()
        web.wait(0.5)
        assertEquals("waiting_auth", deliveryState(job.id))
        ok(web.call("retry"))
        web.waitUntil { deliveryState(job.id) == "delivered" }
    }
}
