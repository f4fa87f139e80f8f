package io.zenreria.agent

import io.zenreria.agent.stubs.AgentApiStub
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingTest : AppTest() {
    @Test
    fun workRecordingIsUploadedAndDelivered() {
        start()
        signIn()
        web.listen("recordingStopped")
        val started = ok(web.call("start", options("mode" to "work", "inputId" to "builtin", "transcriptMode" to "now")))
        val id = started.getJSONObject("recording").getString("id")
        web.wait(1.5)
        ok(web.call("stop"))
        web.waitUntil { queue().optJSONObject(0)?.optString("deliveryState") == "delivered" }
        val job = queue().getJSONObject(0)
        assertEquals(id, job.getString("id"))
        val recording = stub.received.getValue(id)
        assertEquals(1, recording.segments.size)
        assertEquals(AgentApiStub.sha256(recording.segments.getValue(0)),
            AgentRuntime.jobs.get(id)!!.segments.single().sha256)
        assertEquals(id, web.events.single { it.getString("event") == "recordingStopped" }.getJSONObject("data").getString("id"))
    }
}
