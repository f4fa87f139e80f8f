/*
 * Describes one recordable audio input, whose sample rate and recording source both follow the
 * bluetooth flag: 16 kHz voice communication for Bluetooth, otherwise 48 kHz microphone.
 */
package io.zenreria.agent

import android.media.AudioDeviceInfo
import android.media.MediaRecorder

/** An audio input this phone can record from. */
data class AgentInput(
    val id: String,
    val name: String,
    val detail: String,
    val device: AudioDeviceInfo?,
    val bluetooth: Boolean,
    val kind: String = if (bluetooth) "bluetooth" else "builtin",
) {
    /**
     * Follows bluetooth rather than kind, even when a caller passes a kind that disagrees with it.
     */
    val sampleRate: Int get() = if (bluetooth) 16_000 else 48_000
    val source: Int
        get() = if (bluetooth) MediaRecorder.AudioSource.VOICE_COMMUNICATION
        else MediaRecorder.AudioSource.MIC
}
