/*
 * Tests the storage rules directly, without the web layer. It covers JSON round trips and
 * validation of jobs and credentials, the encrypted credential store, and crash recovery of job
 * folders. Recovery runs with the test's encode, which returns a segment of bytes / 2 / rate
 * seconds and writes no file. So the folder checks see only what recover itself keeps, deletes and
 * saves.
 */
package io.zenreria.agent

import java.io.File
import java.nio.file.Files
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * A job with its positional fields filled, including one segment with seconds and one without,
     * so the round trip covers them.
     */
    private val full = AgentJob("id", 7, 3, "device", 3600, 1_000_000, 16_000, "Смена",
        listOf(AgentSegment(0, "0.m4a", "aa", true, 1.5), AgentSegment(1, "1.m4a", "bb")), true, false, "m", "r",
        "failed", 2, true, "{}", 3, 1, 2, "cm", "{\"id\":1}", "now", true, "text", true, "shift", true, 9L, true)

    @Test
    fun jobsAndCredentialsReadBackWhatTheyWrite() {
        assertEquals(full, AgentJob.fromJson(JSONObject(full.toJson().toString())))
        val bare = AgentJob.fromJson(JSONObject("""{"id":"x","owner":1,"company":2,"mode":"work","maxSeconds":5,"deadline":9,"sessionId":null}"""))
        // Absent optional fields take defaults: a sampleRate of 48 000 and a null session and
        // context revision.
        assertEquals(48_000, bare.sampleRate)
        assertNull(bare.sessionId)
        assertNull(bare.contextRejectedRevision)
        // With no segments the recorded total is 0.0, while the full job, whose second segment has
        // no seconds, reports null.
        assertEquals(0.0, bare.recordedSeconds!!, 0.0)
        assertNull(full.recordedSeconds)
        // deadline is required, and segments given as plain strings fail rather than being
        // skipped.
        assertThrows(JSONException::class.java) { AgentJob.fromJson(JSONObject("""{"id":"x","owner":1,"company":2,"mode":"work","maxSeconds":5}""")) }
        assertThrows(JSONException::class.java) {
            AgentJob.fromJson(full.toJson().put("segments", org.json.JSONArray().put("0.m4a")))
        }
        val credential = AgentCredential("t", 7, 3, "{\"p\":1}")
        assertEquals(credential, AgentCredential.fromJson(credential.toJson()))
        assertEquals(AgentCredential("t", 7, 3), AgentCredential.fromJson(AgentCredential("t", 7, 3).toJson()))
        // An empty token, an owner given as a string and a missing company are each refused with
        // AgentFailure.
        listOf("""{"token":"","owner":7,"company":3}""", """{"token":"t","owner":"7","company":3}""", """{"token":"t","owner":7}""")
            .forEach { assertThrows(AgentFailure::class.java) { AgentCredential.fromJson(JSONObject(it)) } }
    }

    private class MemoryStorage(var value: String? = null) : SecretStorage {
        override fun read() = value
        override fun write(value: String?) { this.value = value }
    }

    /**
     * Reversing the bytes can be undone, which is enough to exercise the store's encrypt and
     * decrypt path.
     */
    private object Reverse : SecretCipher {
        override fun encrypt(plain: ByteArray) = plain.reversedArray()
        override fun decrypt(sealed: ByteArray) = sealed.reversedArray()
    }

    @Test
    fun credentialStoreTurnsABrokenStoreIntoAFailure() {
        val storage = MemoryStorage()
        val store = AgentCredentialStore(Reverse, storage)
        assertNull(store.load())
        store.save(AgentCredential("t", 7, 3))
        assertEquals(AgentCredential("t", 7, 3), store.load())
        store.save(null)
        assertNull(storage.value)
        // Text that isn't base64 can't be decoded, and load turns this into a sign-in-again
        // AgentFailure instead of a raw exception.
        storage.value = "not base64 !"
        assertEquals("Хранилище входа недоступно. Войдите снова.", assertThrows(AgentFailure::class.java) { store.load() }.message)
        val broken = object : SecretCipher {
            override fun encrypt(plain: ByteArray): ByteArray = throw IllegalStateException("keystore gone")
            override fun decrypt(sealed: ByteArray): ByteArray = throw IllegalStateException("keystore gone")
        }
        assertEquals("Не удалось сохранить вход на телефоне",
            assertThrows(AgentFailure::class.java) { AgentCredentialStore(broken, storage).save(AgentCredential("t", 7, 3)) }.message)
    }

    private fun store() = AgentJobStore(Files.createTempDirectory("jobs").toFile())
    /**
     * At rate 100, for example, 400 PCM bytes give 400 / 2 / 100 = 2.0 s.
     */
    private val encode = { pcm: File, index: Int, rate: Int -> AgentSegment(index, "$index.m4a", "h", seconds = pcm.length() / 2.0 / rate) }

    @Test
    fun recoverEncodesNewPartsAndRepairsTheJob() {
        val store = store()
        val job = AgentJob("j", 7, 3, "work", 300, 10_000_000, 100, segments = listOf(AgentSegment(0, "0.m4a", "h", true, 60.0)))
        store.save(job)
        val folder = store.folder("j")
        File(folder, "0.m4a").writeText("uploaded")
        File(folder, "0.pcm").writeBytes(ByteArray(10))
        File(folder, "2.pcm").writeBytes(ByteArray(400))
        File(folder, "1.pcm").writeBytes(ByteArray(1))
        File(folder, "x.pcm").writeBytes(ByteArray(10))
        // 0.pcm adds no segment because segment 0 exists, 1.pcm with a single byte yields nothing,
        // 2.pcm becomes segment 2, and x.pcm is ignored.
        val recovered = AgentJobStore.recover(store, job, now = 0, encode = encode)
        assertEquals(listOf(0, 2), recovered.segments.map { it.index })
        assertEquals(2.0, recovered.segments[1].seconds!!, 0.0)
        assertEquals(AgentJobStore.STOPPED_BY_CRASH, recovered.stopReason)
        assertTrue(recovered.stopped)
        // Afterwards only x.pcm and the manifest remain: the uploaded 0.m4a and the numbered .pcm
        // files are deleted.
        assertEquals(listOf("x.pcm", "manifest.json").sorted(), folder.list()!!.sorted())
        // A new store over the same root reads back the repaired job, so recover saved it.
        assertEquals(recovered, AgentJobStore(store.root).get("j"))
        val missing = AgentJob("k", 7, 3, "work", 300, 0, 100, segments = listOf(AgentSegment(0, "0.m4a", "h")))
        store.save(missing)
        File(store.folder("k"), "0.pcm").writeBytes(ByteArray(10))
        // Segment 0 is listed but not uploaded and its 0.m4a is missing, so recover throws
        // AgentFailure.
        assertThrows(AgentFailure::class.java) { AgentJobStore.recover(store, missing, encode = encode) }
        val stopped = missing.copy(id = "s", segments = emptyList(), stopped = true)
        store.save(stopped)
        File(store.folder("s"), "3.pcm").writeBytes(ByteArray(10))
        // A job that is already stopped comes back unchanged, and its leftover PCM is left in
        // place.
        assertEquals(stopped, AgentJobStore.recover(store, stopped, encode = encode))
        assertTrue(File(store.folder("s"), "3.pcm").exists())
    }

    @Test
    fun shiftsAreInterruptedWhileTimeRemainsAndClosedAfter() {
        val store = store()
        val shift = AgentJob("s", 7, 3, "device", 3600, 1_200_000, 48_000, captureMode = "shift",
            segments = listOf(AgentSegment(0, "0.m4a", "h", true, 600.0), AgentSegment(1, "1.m4a", "h", true)))
        // At now 0 the deadline of 1 200 000 ms leaves 1200 s; once past the deadline the result
        // is 0, not negative.
        assertEquals(1200, AgentJobStore.remainingSeconds(shift, 0))
        assertEquals(0, AgentJobStore.remainingSeconds(shift, 2_000_000))
        store.save(shift)
        val interrupted = AgentJobStore.recover(store, shift, now = 0, encode = encode)
        assertTrue(interrupted.interrupted)
        assertFalse(interrupted.stopped)
        assertEquals(AgentJobStore.SHIFT_STOPPED_BY_SYSTEM, interrupted.stopReason)
        // Recovering the interrupted shift again at the same time changes nothing.
        assertEquals(interrupted, AgentJobStore.recover(store, interrupted, now = 0, encode = encode))
        // With only 10 s left before the deadline, the shift is closed as expired and stopped
        // instead of interrupted.
        val expired = AgentJobStore.recover(store, interrupted, now = 1_190_000, encode = encode)
        assertEquals(AgentJobStore.SHIFT_EXPIRED, expired.stopReason)
        assertTrue(expired.stopped && !expired.interrupted)
    }
}
