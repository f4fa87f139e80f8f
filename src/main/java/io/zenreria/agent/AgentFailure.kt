/*
 * An `Exception` that carries only a message; the agent code throws it for microphone and sign-in
 * failures.
 */
package io.zenreria.agent

class AgentFailure(message: String) : Exception(message)
