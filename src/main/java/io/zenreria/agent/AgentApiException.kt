/*
 * Error with its HTTP status, or 0 without a response, and retry delay.
 */
package io.zenreria.agent

class AgentApiException(
    val status: Int,
    val code: String?,
    override val message: String,
    /** Секунды из заголовка Retry-After. */
    val retryAfterSeconds: Double?,
) : Exception(message)
