/*
 * Encrypts and decrypts byte arrays with an AES-256-GCM key kept in Android Keystore under the
 * alias. The key is created on first use. encrypt returns the cipher's 12-byte IV followed by the
 * ciphertext and its 128-bit tag, and decrypt splits that layout apart again. Both go through
 * key() on every call, so data is readable only with the same alias.
 */
package io.zenreria.agent

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-256-GCM через ключ Android Keystore. 12-байтный IV идёт префиксом.
 */
class KeystoreCipher(private val alias: String = "io.zenreria.agent.credential") : SecretCipher {

    private fun key(): SecretKey {
        // The Android keystore must be loaded before it can be queried; it takes no stream or
        // password.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        // Reached only when the alias has no key yet. The generated key is kept in Keystore under
        // that alias, so later calls find it.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The IV chosen at init is stored as the prefix so decrypt can recover it. Example: 10
        // plain bytes give 12 + 10 + 16 = 38 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(sealed: ByteArray): ByteArray {
        // Anything not longer than the IV fails here with IllegalArgumentException.
        require(sealed.size > IV_SIZE) { "sealed too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_SIZE))
        // Ciphertext plus tag after the IV; doFinal throws if the tag does not verify, for example
        // after altered bytes or a different key.
        return cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
