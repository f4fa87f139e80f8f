/*
 * Holds the state of one agent job as an immutable record and converts it to and from org.json
 * objects for storage. Derived properties answer state questions from the stored fields, such as
 * whether the context still needs uploading and whether the job counts as delivered. toJson always
 * writes the required and flag fields and writes each optional field only when it is non-null.
 * fromJson reads the same keys back and fills absent optional values with defaults. Changes are
 * expected to produce new copies rather than mutate a job.
 */
package io.zenreria.agent

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AgentJob(
    val id: String,
    val owner: Int,
    val company: Int,
    val mode: String,
    val maxSeconds: Int,
    val deadline: Long,
    val sampleRate: Int,
    val title: String? = null,
    val segments: List<AgentSegment> = emptyList(),
    val stopped: Boolean = false,
    val finished: Boolean = false,
    val message: String? = null,
    val stopReason: String? = null,
    val deliveryState: String? = null,
    val attempts: Int = 0,
    val authRetried: Boolean = false,
    val context: String? = null,
    val contextRevision: Int = 0,
    val contextUploadedRevision: Int = 0,
    val contextRejectedRevision: Int? = null,
    val contextMessage: String? = null,
    val startRequest: String? = null,
    val transcriptMode: String? = null,
    val copyText: Boolean = false,
    val transcriptText: String? = null,
    val copied: Boolean = false,
    val captureMode: String? = null,
    val interrupted: Boolean = false,
    val sessionId: Long? = null,
    val realtime: Boolean = false
) {
    /**
     * The match is exact and case-sensitive, so a null or any other capture mode gives false.
     */
    val isShift: Boolean get() = captureMode == "shift"

    /** True when the context has a revision the backend has not stored yet. */
    val contextPending: Boolean get() = contextRevision > contextUploadedRevision
    /**
     * Finishing is not enough on its own. For example, a finished job with contextRevision 3 and
     * contextUploadedRevision 2 stays undelivered until the uploaded revision reaches 3.
     */
    val delivered: Boolean get() = finished && !contextPending

    /** Total duration of all segments, or null if any segment has no duration. */
    val recordedSeconds: Double? get() = if (segments.all { it.seconds != null }) segments.sumOf { it.seconds ?: 0.0 } else null

    /**
     * Flags and counters are written even at their default values, such as attempts 0. Each
     * segment is serialized through its own toJson, in list order.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("owner", owner).put("company", company).put("mode", mode)
        .put("maxSeconds", maxSeconds).put("deadline", deadline).put("sampleRate", sampleRate)
        .put("segments", JSONArray(segments.map { it.toJson() })).put("stopped", stopped)
        .put("finished", finished).put("attempts", attempts).put("authRetried", authRetried)
        .put("contextRevision", contextRevision).put("contextUploadedRevision", contextUploadedRevision)
        .put("copyText", copyText).put("copied", copied).put("interrupted", interrupted)
        .put("realtime", realtime)
        // Optional fields are written only when set.
        .apply {
            title?.let { put("title", it) }
            message?.let { put("message", it) }
            stopReason?.let { put("stopReason", it) }
            deliveryState?.let { put("deliveryState", it) }
            context?.let { put("context", it) }
            contextRejectedRevision?.let { put("contextRejectedRevision", it) }
            contextMessage?.let { put("contextMessage", it) }
            startRequest?.let { put("startRequest", it) }
            transcriptMode?.let { put("transcriptMode", it) }
            transcriptText?.let { put("transcriptText", it) }
            captureMode?.let { put("captureMode", it) }
            sessionId?.let { put("sessionId", it) }
        }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): AgentJob {
            val segmentsJson = json.optJSONArray("segments") ?: JSONArray()
            val id = json.getString("id")
            val owner = json.getInt("owner")
            val company = json.getInt("company")
            val mode = json.getString("mode")
            val maxSeconds = json.getInt("maxSeconds")
            val deadline = json.getLong("deadline")
            // An absent sampleRate reads as 48000, although the constructor itself has no default
            // for this field.
            val sampleRate = json.optInt("sampleRate", 48000)
            val title = json.stringOrNull("title")
            // Segments keep their array order. A single entry that is not an object makes
            // getJSONObject throw, and the whole parse fails.
            val segments = (0 until segmentsJson.length()).map { AgentSegment.fromJson(segmentsJson.getJSONObject(it)) }
            // optBoolean and optInt return false and 0 for absent keys, which match the
            // constructor defaults.
            val stopped = json.optBoolean("stopped")
            val finished = json.optBoolean("finished")
            val message = json.stringOrNull("message")
            val stopReason = json.stringOrNull("stopReason")
            val deliveryState = json.stringOrNull("deliveryState")
            val attempts = json.optInt("attempts")
            val authRetried = json.optBoolean("authRetried")
            val context = json.stringOrNull("context")
            val contextRevision = json.optInt("contextRevision")
            val contextUploadedRevision = json.optInt("contextUploadedRevision")
            val contextRejectedRevision = json.intOrNull("contextRejectedRevision")
            val contextMessage = json.stringOrNull("contextMessage")
            val startRequest = json.stringOrNull("startRequest")
            val transcriptMode = json.stringOrNull("transcriptMode")
            val copyText = json.optBoolean("copyText")
            val transcriptText = json.stringOrNull("transcriptText")
            val copied = json.optBoolean("copied")
            val captureMode = json.stringOrNull("captureMode")
            val interrupted = json.optBoolean("interrupted")
            // A missing key and an explicit null both read as no session.
            val sessionId = if (json.has("sessionId") && !json.isNull("sessionId")) json.getLong("sessionId") else null
            val realtime = json.optBoolean("realtime")
            // The arguments are positional and must follow the constructor order. A new field must
            // be inserted at the same position here, or neighbouring values of the same type would
            // shift without any compile error.
            return AgentJob(
                id, owner, company, mode, maxSeconds, deadline, sampleRate, title, segments, stopped,
                finished, message, stopReason, deliveryState, attempts, authRetried,
                context, contextRevision, contextUploadedRevision, contextRejectedRevision,
                contextMessage, startRequest, transcriptMode, copyText, transcriptText, copied,
                captureMode, interrupted, sessionId, realtime
            )
        }
    }
}
