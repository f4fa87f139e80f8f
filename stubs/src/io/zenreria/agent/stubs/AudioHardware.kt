/*
 * Stand-in for the phone's audio hardware under Robolectric: the microphone that AudioRecord reads
 * (a fed WAV or raw 16-bit PCM, else silence, at the pace of real time) and an AAC encoder
 * registered where Robolectric's MediaCodec looks for one: a plain codec that passes the samples
 * through, so AacEncoder runs its own code. Like a phone's encoder component, it is configured only
 * with MediaCodec.CONFIGURE_FLAG_ENCODE.
 */
package io.zenreria.agent.stubs

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object AudioHardware {
    private const val MIME = "audio/mp4a-latm"
    private const val NAME = "c2.android.aac.encoder"

    /** 16-bit mono samples the microphone hears, in a loop; null is a quiet room. */
    @Volatile var heard: ByteArray? = null

    /** A WAV file's samples (its data chunk), or a raw PCM file as it is. */
    fun hear(file: File) {
        val bytes = file.readBytes()
        val data = String(bytes, 0, minOf(bytes.size, 4096), Charsets.ISO_8859_1).indexOf("data")
        heard = if (String(bytes, 0, minOf(4, bytes.size), Charsets.ISO_8859_1) == "RIFF" && data >= 0) {
            bytes.copyOfRange(data + 8, bytes.size)
        } else bytes
    }

    fun install() {
        ShadowAudioRecord.setSourceProvider { record -> Microphone(record.sampleRate) }
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(NAME)
            .setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MIME, 48_000, 1))
                .setIsEncoder(true)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC
                }))
                .build())
            .build())
        ShadowMediaCodec.addEncoder(NAME, ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, PassThroughEncoder))
    }

    private object PassThroughEncoder : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            output.put(input)
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            require(flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0) { "an encoder is configured without CONFIGURE_FLAG_ENCODE" }
        }
    }

    /** Serves no more bytes than real time has produced since the recording started. */
    private class Microphone(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val started = System.nanoTime()
        private var served = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val due = (served + sizeInBytes) * 1_000_000_000L / (sampleRate * 2L)
            val wait = due - (System.nanoTime() - started)
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            val samples = heard
            for (i in 0 until sizeInBytes) {
                audioData[offsetInBytes + i] = if (samples == null || samples.isEmpty()) 0
                else samples[((served + i) % samples.size).toInt()]
            }
            served += sizeInBytes
            return sizeInBytes
        }
    }
}
