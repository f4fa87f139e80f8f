/*
 * Saves the sign-in as credential JSON, encoded as UTF-8, encrypted by `SecretCipher`, then
 * written as Base64 text through `SecretStorage`. `load` reverses these steps.
 */
package io.zenreria.agent

import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * The sign-in, encrypted before it reaches storage.
 */
class AgentCredentialStore(
    private val cipher: SecretCipher,
    private val storage: SecretStorage,
) {
    fun load(): AgentCredential? {
        // Nothing stored means there is no sign-in, not a failure.
        val stored = storage.read() ?: return null
        val plain = try {
            cipher.decrypt(Base64.getDecoder().decode(stored))
        } catch (e: Exception) {
            throw AgentFailure("Хранилище входа недоступно. Войдите снова.")
        }
        return AgentCredential.fromJson(JSONObject(plain.toString(Charsets.UTF_8)))
    }

    fun save(credential: AgentCredential?) {
        // Null clears the stored sign-in.
        if (credential == null) {
            storage.write(null)
            return
        }
        val encoded = try {
            val data = credential.toJson().toString().toByteArray(Charsets.UTF_8)
            Base64.getEncoder().encodeToString(cipher.encrypt(data))
        } catch (e: Exception) {
            throw AgentFailure("Не удалось сохранить вход на телефоне")
        }
        storage.write(encoded)
    }
}
