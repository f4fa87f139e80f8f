/*
 * Pins the pure planning rules. OfflineStart.decide decides whether a recording may start without
 * the network and for how many seconds. UploadPlan chooses the next upload step, the retry
 * backoff, the visible queue and each job's delivery state. Jobs built here have owner 7 and the
 * calls pass 7, so the owner-8 jobs show that other owners' jobs are ignored. Times are offsets
 * from a fixed now.
 */
package io.zenreria.agent

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    /**
     * A fixed clock makes every paidUntil offset exact.
     */
    private val now = 1_800_000_000_000L

    private fun profile(vararg devices: JSONObject) = JSONObject().put("devices", JSONArray(devices.toList()))
    private fun device(id: Int, vararg pairs: Pair<String, String>) =
        JSONObject().put("id", id).apply { pairs.forEach { (k, v) -> put(k, v) } }
    private fun paidUntil(ms: Long) = "paidUntil" to java.time.Instant.ofEpochMilli(now + ms).toString()

    @Test
    fun offlineStartAllowsWorkAndPaidDevicesOnly() {
        // Work mode is allowed 300 seconds even without any saved profile.
        assertEquals(OfflineStart.Allowed(300), OfflineStart.decide("work", null, null, now))
        // Device mode needs a saved profile and is refused outright when deviceAccessReason is
        // set.
        assertEquals(OfflineStart.Denied("Нет сохранённых данных об устройствах. Подключитесь к интернету, чтобы начать встречу."),
            OfflineStart.decide("device", null, 1, now))
        assertEquals(OfflineStart.Denied("Нет доступа к записи через устройства компании."),
            OfflineStart.decide("device", profile(device(1, "billingMode" to "minutes")).put("deviceAccessReason", "x"), 1, now))
        // Device 1 missing from the list means unavailable, and reason "device_inactive" means
        // disabled by the administrator.
        assertEquals(OfflineStart.Denied("Устройство недоступно."), OfflineStart.decide("device", profile(device(2)), 1, now))
        assertEquals(OfflineStart.Denied("Устройство отключено администратором."),
            OfflineStart.decide("device", profile(device(1, "reason" to "device_inactive", "billingMode" to "minutes")), 1, now))
        // Minute billing allows a full day, 86,400 seconds.
        assertEquals(OfflineStart.Allowed(86_400), OfflineStart.decide("device", profile(device(1, "billingMode" to "minutes")), 1, now))
        val decide = { until: Pair<String, String> -> OfflineStart.decide("device", profile(device(1, until)), 1, now) }
        // Time left is floored to whole seconds but kept at one or more: 90,500 ms gives 90 and
        // 400 ms gives 1.
        assertEquals(OfflineStart.Allowed(90), decide(paidUntil(90_500)))
        assertEquals(OfflineStart.Allowed(1), decide(paidUntil(400)))
        // Ten days are capped at 86,400 seconds, while a paidUntil of exactly now or one that
        // doesn't parse counts as expired.
        assertEquals(OfflineStart.Allowed(86_400), decide(paidUntil(10L * 86_400_000)))
        assertEquals(OfflineStart.Denied(OfflineStart.EXPIRED), decide(paidUntil(0)))
        assertEquals(OfflineStart.Denied(OfflineStart.EXPIRED), decide("paidUntil" to "soon"))
    }

    private fun job(id: String, deadline: Long, vararg segments: AgentSegment, owner: Int = 7) =
        AgentJob(id, owner, 3, "work", 300, deadline, 48_000, segments = segments.toList())
    private fun segment(index: Int, uploaded: Boolean = false) = AgentSegment(index, "$index.m4a", "h$index", uploaded, 60.0)

    @Test
    fun nextFollowsTheOrderOfOneRecordingAndTheEarliestDeadline() {
        val running = job("a", 100, segment(0, true))
        val later = job("b", 200, segment(1), segment(0, true), segment(2))
        // running has everything uploaded and isn't stopped, so nothing is due for it; later's
        // first step is segment 1, not its uploaded segment 0 or segment 2.
        assertEquals(UploadPlan.Segment(later, segment(1)), UploadPlan.next(listOf(later, running), 7, 3))
        val offline = later.copy(startRequest = "{}", contextRevision = 1)
        // A pending startRequest means the job must be registered before anything else, context
        // included.
        assertEquals(UploadPlan.Register(offline), UploadPlan.next(listOf(offline), 7, 3))
        val context = later.copy(contextRevision = 2, contextUploadedRevision = 1)
        // Context revision 2 is newer than the uploaded 1, so it goes before segments.
        assertEquals(UploadPlan.Context(context, 2), UploadPlan.next(listOf(context), 7, 3))
        val rejected = later.copy(contextRevision = 2, contextRejectedRevision = 2)
        // A rejected revision equal to the current one is skipped, and segments follow.
        assertEquals(UploadPlan.Segment(rejected, segment(1)), UploadPlan.next(listOf(rejected), 7, 3))
        val stopped = job("c", 50, segment(0, true)).copy(stopped = true)
        // Job c's deadline 50 is earlier than b's 200, so finishing c comes first.
        assertEquals(UploadPlan.Finish(stopped), UploadPlan.next(listOf(later, stopped), 7, 3))
        val finished = stopped.copy(finished = true, contextRevision = 1)
        // Even a finished job still sends unsent context; once that is uploaded nothing remains.
        assertEquals(UploadPlan.Context(finished, 1), UploadPlan.next(listOf(finished), 7, 3))
        assertNull(UploadPlan.next(listOf(finished.copy(contextUploadedRevision = 1), running), 7, 3))
        // Jobs in waiting_auth or failed are left alone, as are other owners' jobs and ids in
        // skip.
        assertNull(UploadPlan.next(listOf(later.copy(deliveryState = "waiting_auth"), stopped.copy(deliveryState = "failed")), 7, 3))
        assertNull(UploadPlan.next(listOf(job("d", 1, segment(0), owner = 8)), 7, 3))
        assertNull(UploadPlan.next(listOf(later), 7, 3, skip = setOf("b")))
    }

    @Test
    fun backoffGrowsToItsCapUnlessTheServerAsksForMore() {
        // Consistent with doubling from 30 seconds after the first attempt (30, 60, 120, 240,
        // ...), capped at 900; a server delay above that wins, one below it doesn't.
        assertEquals(30.0, UploadPlan.backoffSeconds(0, null), 0.0)
        assertEquals(30.0, UploadPlan.backoffSeconds(1, null), 0.0)
        assertEquals(240.0, UploadPlan.backoffSeconds(4, 2.5), 0.0)
        assertEquals(900.0, UploadPlan.backoffSeconds(12, null), 0.0)
        assertEquals(1200.0, UploadPlan.backoffSeconds(2, 1200.0), 0.0)
    }

    @Test
    fun visibleListsUndeliveredFirstAndTwentyDelivered() {
        val delivered = (1..25).map { job("d$it", it.toLong(), segment(0, true)).copy(finished = true) }
        // p has an unuploaded segment, e has no segments, c is finished but its context is unsent,
        // and x belongs to owner 8.
        val pending = job("p", 0, segment(0))
        val empty = job("e", 99)
        val pendingContext = job("c", 30, segment(0, true)).copy(finished = true, contextRevision = 1)
        val visible = UploadPlan.visible(delivered + pending + empty + pendingContext + job("x", 5, segment(0), owner = 8), 7, 3)
        // Undelivered jobs come first; each group is ordered by deadline descending, delivered
        // ones are cut to the 20 latest, and e and x are absent.
        assertEquals(listOf("c", "p") + (25 downTo 6).map { "d$it" }, visible.map { it.id })
    }

    @Test
    fun deliveryStateRanksDeliveredInterruptedQueueSavedRecording() {
        val job = job("j", 1, segment(0))
        // Running gives "recording", and stopped gives "saved" unless a stored state is set.
        assertEquals("recording", UploadPlan.deliveryState(job))
        assertEquals("saved", UploadPlan.deliveryState(job.copy(stopped = true)))
        assertEquals("waiting_network", UploadPlan.deliveryState(job.copy(stopped = true, deliveryState = "waiting_network")))
        // Interruption outranks "failed", but a stopped job's stored "waiting_auth" outranks
        // interruption.
        assertEquals("interrupted", UploadPlan.deliveryState(job.copy(interrupted = true, deliveryState = "failed")))
        assertEquals("waiting_auth", UploadPlan.deliveryState(job.copy(interrupted = true, stopped = true, deliveryState = "waiting_auth")))
        // Finished means delivered even if interrupted, unless context is still unsent, in which
        // case the stored "failed" shows.
        assertEquals("delivered", UploadPlan.deliveryState(job.copy(finished = true, interrupted = true)))
        assertEquals("failed", UploadPlan.deliveryState(job.copy(finished = true, contextRevision = 1, deliveryState = "failed")))
    }
}
