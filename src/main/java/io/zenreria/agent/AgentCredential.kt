/*
 * Holds the stored sign-in and converts it to and from JSON; `fromJson` reads back what `toJson`
 * writes.
 */
package io.zenreria.agent

import org.json.JSONObject

/** The sign-in kept on the phone. */
data class AgentCredential(
    val token: String,
    val owner: Int,
    val company: Int,
    /** Optional; left out of the JSON when null. */
    val profile: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("token", token)
        .put("owner", owner)
        .put("company", company)
        .also { out -> profile?.let { out.put("profile", it) } }

    companion object {
        fun fromJson(json: JSONObject): AgentCredential {
            val token = json.stringOrNull("token")
            val owner = json.intOrNull("owner")
            val company = json.intOrNull("company")
            // An empty token, or a missing owner or company, rejects the whole record; a missing
            // profile just becomes null.
            if (token.isNullOrEmpty() || owner == null || company == null) {
                throw AgentFailure("Сохранённый вход повреждён. Войдите снова.")
            }
            return AgentCredential(token, owner, company, json.stringOrNull("profile"))
        }
    }
}
