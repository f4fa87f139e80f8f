package io.zenreria.agent

/**
 * Structural validation of the agent's identifiers.
 */
object AgentIds {
    /**
     * Anchored to the whole string; hex digits of either case are accepted.
     */
    private val uuidPattern = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** The uuid in lowercase, or null when raw is not one. */
    fun uuid(raw: String): String? = raw.takeIf { uuidPattern.matches(it) }?.lowercase()

    /**
     * The accepted path forms: a uuid, `ar:<uuid>`, or `om:<id>` with a
     * positive integer id.
     */
    fun historyPath(raw: String): String? {
        // A bare uuid wins before any prefix is considered.
        uuid(raw)?.let { return it }
        // With limit 2, "om:5:x" leaves "5:x", which fails the integer check.
        val parts = raw.split(":", limit = 2)
        // A string without a colon is rejected.
        if (parts.size != 2) return null
        // Prefixes are matched exactly, so "AR:" is rejected and "om:007" becomes "om:7".
        return when (parts[0]) {
            "ar" -> uuid(parts[1])?.let { "ar:$it" }
            "om" -> parts[1].toIntOrNull()?.takeIf { it > 0 }?.let { "om:$it" }
            else -> null
        }
    }

    /** The bare uuid, with any `ar:` prefix removed. */
    fun recordingUuid(raw: String): String? = uuid(if (raw.startsWith("ar:")) raw.drop(3) else raw)

    /**
     * The listing query: the search is capped at 200 characters and a
     * negative offset is clamped to 0.
     */
    fun listQuery(search: String?, offset: Int?): MutableMap<String, String> = mutableMapOf(
        "search" to (search ?: "").take(200),
        "offset" to maxOf(0, offset ?: 0).toString(),
    )
}
