/*
 * Copies text to the system clipboard under the label "Zenreria Agent". It returns false instead
 * of throwing when the service is missing or the call fails.
 */
package io.zenreria.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts plain text on the system clipboard. */
object AgentClipboard {
    fun copy(context: Context, text: String): Boolean =
        runCatching {
            val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
            clipboard.setPrimaryClip(ClipData.newPlainText("Zenreria Agent", text))
            true
        }.getOrDefault(false)
}
