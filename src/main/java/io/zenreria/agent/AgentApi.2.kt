package io.zenreria.agent

import org.json.JSONObject

/** JSONObject.opt returns JSON null as the platform's NULL sentinel. */
fun JSONObject.stringOrNull(key: String): String? = opt(key) as? String

/**
 * A numeric string gives null, and a fractional number is truncated toward zero.
 */
fun JSONObject.intOrNull(key: String): Int? = (opt(key) as? Number)?.toInt()
