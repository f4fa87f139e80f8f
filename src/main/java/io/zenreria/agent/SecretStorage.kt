/*
 * Reads and writes one optional secret string, where null means absent.
 */
package io.zenreria.agent

interface SecretStorage {
    fun read(): String?
    fun write(value: String?)
}
