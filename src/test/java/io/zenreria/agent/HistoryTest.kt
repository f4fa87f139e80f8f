/*
 * Records through the app against the API stub, then exercises the history calls: list with kind
 * and search, detail by "ar:" id, analysis, waveform peaks and delete. A second test moves a
 * recording to another destination. A third checks that a context edit is queued while its job is
 * still on the phone but sent straight to the server once the job is gone.
 */
package io.zenreria.agent

import io.zenreria.agent.stubs.AudioHardware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryTest : AppTest() {
    @Test
    fun historyListsShowsAndDeletesARecording() {
        start()
        signIn()
        // Every odd byte is 0x20, so the fake audio isn't silent and its peaks are above zero.
        AudioHardware.heard = ByteArray(3200) { if (it % 2 == 1) 0x20 else 0 }
        val id = record(1.0, "context" to options("title" to "Планёрка", "note" to "про кофе"))
        // The search is a fragment of the recording's title.
        val list = ok(web.call("history", options("kind" to "dictation", "search" to "план")))
        assertEquals(id, list.getJSONArray("items").getJSONObject(0).getString("id"))
        assertEquals("Планёрка", ok(web.call("historyDetail", options("id" to "ar:$id"))).getString("title"))
        // The summary the stub returns includes the note sent as context.
        assertTrue(ok(web.call("historyAnalysis", options("id" to id))).getString("summary").contains("про кофе"))
        val peaks = ok(web.call("historyPeaks", options("id" to id))).getJSONArray("peaks")
        // Peaks always come as 200 values.
        assertEquals(200, peaks.length())
        assertTrue(peaks.getDouble(0) > 0.0)
        ok(web.call("historyDelete", options("id" to id)))
        assertEquals(0, ok(web.call("history")).getJSONArray("items").length())
        // An id that historyPath rejects is reported as not found.
        assertEquals("Запись не найдена", error(web.call("historyDetail", options("id" to "om:0"))))
    }

    @Test
    fun moveRecordingChangesItsDestination() {
        start()
        signIn()
        val id = record()
        ok(web.call("moveRecording", options("id" to id, "destination" to options("boardId" to "b2"))))
        // stub.received keeps what the server last got for each recording.
        assertEquals("b2", stub.received.getValue(id).destination!!.getString("boardId"))
    }

    @Test
    fun contextOfALocalJobIsQueuedAndOfADeliveredOneSentAtOnce() {
        start()
        signIn()
        web.call("start", options("mode" to "work", "inputId" to "builtin")).let(::ok)
        val id = AgentRecorder.activeId!!
        val queued = ok(web.call("updateContext", options("id" to id, "context" to options("title" to "Звонок"))))
        // While the job is on the phone the edit is only queued, and the queue later uploads
        // revision 1.
        assertEquals(true, queued.getBoolean("pending"))
        web.waitUntil { AgentRuntime.jobs.get(id)!!.contextUploadedRevision == 1 }
        assertEquals("Звонок", stub.received.getValue(id).context!!.getString("title"))
        ok(web.call("stop"))
        web.waitUntil { deliveryState(id) == "delivered" }
        // With the job gone from AgentRuntime.jobs, updateContext goes directly and returns the
        // server's context.
        AgentRuntime.jobs.remove(id)
        val direct = ok(web.call("updateContext", options("id" to id, "context" to options("title" to "Итог"))))
        assertEquals("Итог", direct.getJSONObject("context").getString("title"))
        // A 4001-character note is refused with a request to shorten the context.
        assertEquals("Сократите текст контекста",
            error(web.call("updateContext", options("id" to id, "context" to options("note" to "x".repeat(4001))))))
    }
}
