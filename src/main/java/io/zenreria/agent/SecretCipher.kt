/*
 * Reversible byte encryption; decrypt must accept whatever encrypt produced.
 */
package io.zenreria.agent

interface SecretCipher {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(sealed: ByteArray): ByteArray
}
