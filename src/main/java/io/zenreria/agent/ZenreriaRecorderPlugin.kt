package io.zenreria.agent

import kotlin.text.Regex

/**
 * Exactly 43 URL-safe Base64 characters, as for 32 bytes unpadded.
 */
private val DELETION_RETURN_TOKEN = Regex("^[A-Za-z0-9_-]{43}$")
