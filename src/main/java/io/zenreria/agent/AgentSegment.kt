/*
 * Describes one recorded segment and converts it to and from JSON.
 */
package io.zenreria.agent

import org.json.JSONObject

data class AgentSegment(
    val index: Int,
    val filename: String,
    val sha256: String,
    val uploaded: Boolean = false,
    val seconds: Double? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("index", index)
            .put("filename", filename)
            .put("sha256", sha256)
            .put("uploaded", uploaded)
        // A null seconds value is left out, and fromJson reads a missing or non-numeric value back
        // as null.
        seconds?.let { json.put("seconds", it) }
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): AgentSegment {
            return AgentSegment(
                index = json.getInt("index"),
                filename = json.getString("filename"),
                sha256 = json.getString("sha256"),
                uploaded = json.optBoolean("uploaded", false),
                seconds = (json.opt("seconds") as? Number)?.toDouble(),
            )
        }
    }
}
