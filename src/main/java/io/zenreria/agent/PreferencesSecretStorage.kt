/*
 * Keeps one credential string in private SharedPreferences under a single key; writing null
 * removes it.
 */
package io.zenreria.agent

import android.content.Context

class PreferencesSecretStorage(context: Context) : SecretStorage {
    private val preferences =
        context.getSharedPreferences("zenreria.agent.secure", Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(KEY, null)

    /**
     * commit() is synchronous and reports success, so a failed save raises AgentFailure.
     */
    override fun write(value: String?) {
        preferences.edit().apply {
            if (value == null) remove(KEY) else putString(KEY, value)
        }.commit().also { stored ->
            if (!stored) throw AgentFailure("Не удалось сохранить вход на телефоне")
        }
    }

    private companion object {
        const val KEY = "credential"
    }
}
