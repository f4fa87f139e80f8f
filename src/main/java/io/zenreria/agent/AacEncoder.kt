/*
 * Encodes a file of raw mono 16-bit PCM into an AAC-LC track in an MPEG-4 file and describes the
 * result as an AgentSegment. segment drives encode, which picks an encoder through
 * configuredEncoder and encoderNames, feeds PCM into MediaCodec and passes the encoded buffers to
 * a MediaMuxer started by startMuxer. Output goes to a ".tmp" file that is renamed to
 * "<index>.m4a" only after a successful encode. The length in seconds comes from the count of
 * encoded samples, and the hash is taken from the finished file.
 */
package io.zenreria.agent

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

object AacEncoder {

  private const val TIMEOUT_US = 10_000L

  private const val MIME = "audio/mp4a-latm"

  fun segment(pcm: File, index: Int, sampleRate: Int): AgentSegment {
    // Fewer than two bytes cannot hold a single 16-bit sample, so the encode is not attempted.
    if (pcm.length() < 2) throw AgentFailure("Пустой отрезок после прерывания записи")
    val out = File(pcm.parentFile, "$index.m4a")
    // encode returns the number of mono samples queued, so seconds is that count over the rate,
    // e.g. 32000 samples at 16000 Hz give 2.0.
    val frames = encode(pcm, out, sampleRate)
    return AgentSegment(
      index = index,
      filename = out.name,
      sha256 = sha256(out),
      seconds = frames.toDouble() / sampleRate,
    )
  }

  /**
   * Three bits per sample, clamped: 8000 Hz gives 24000, 16000 Hz gives 48000 clamped to 32000,
   * and 4000 Hz gives 12000 raised to 16000.
   */
  fun bitRate(sampleRate: Int) = (sampleRate * 3).coerceIn(16_000, 32_000)

  // AudioSpecificConfig: AAC LC object type, sampling frequency index, one channel.
  fun audioSpecificConfig(sampleRate: Int): ByteArray {
    // The index is the position in SAMPLE_RATES, so only those twelve rates pass the require
    // below.
    val frequencyIndex = SAMPLE_RATES.indexOf(sampleRate)
    require(frequencyIndex >= 0) { "Частота $sampleRate Гц не поддерживается AAC" }
    // For 16000 Hz the index is 8, giving a first byte of (2 shl 3) or 4 = 0x14 and a second byte
    // of 0 or (1 shl 3) = 0x08.
    return byteArrayOf(
      ((2 shl 3) or (frequencyIndex shr 1)).toByte(),
      (((frequencyIndex and 1) shl 7) or (1 shl 3)).toByte(),
    )
  }

  fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { stream ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte is written as two lowercase hex digits, so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  // Software encoders (c2.android / OMX.google) are tried first.
  private fun encoderNames(): List<String> = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    .codecInfos
    .filter { info -> info.isEncoder && info.supportedTypes.any { it.equals(MIME, ignoreCase = true) } }
    .map { it.name }
    .sortedBy { name -> if (name.startsWith("c2.android") || name.startsWith("OMX.google")) 0 else 1 }

  /**
   * Tries encoders in encoderNames order and returns the first that both creates and configures. A
   * codec that fails configure is released before moving on. Only the last failure's message is
   * kept for the thrown AgentFailure.
   */
  private fun configuredEncoder(format: MediaFormat): MediaCodec {
    var startupFailure: Exception? = null
    for (name in encoderNames()) {
      val codec = try {
        MediaCodec.createByCodecName(name)
      } catch (error: Exception) {
        startupFailure = error
        continue
      }
      try {
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        return codec
      } catch (error: Exception) {
        codec.release()
        startupFailure = error
      }
    }
    throw AgentFailure("Кодировщик звука недоступен на этом телефоне" +
      startupFailure?.message?.let { " ($it)" }.orEmpty())
  }

  private fun encode(pcm: File, target: File, sampleRate: Int): Long {
    // Any leftover temporary file from an earlier run is removed before the muxer writes to it.
    val temporary = File(target.parentFile, "${target.name}.tmp").apply { delete() }
    val format = MediaFormat.createAudioFormat(MIME, sampleRate, 1).apply {
      setInteger(
        MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
      )
      setInteger(MediaFormat.KEY_BIT_RATE, bitRate(sampleRate))
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
      setInteger("encoder", 1)
    }
    val codec = configuredEncoder(format)
    // The codec already holds an encoder at this point, so it is released if the muxer cannot be
    // created.
    val muxer = try {
      MediaMuxer(temporary.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (error: Exception) {
      codec.release()
      throw error
    }
    var trackIndex = -1
    var muxerStarted = false
    var frames = 0L
    try {
      codec.start()
      val info = MediaCodec.BufferInfo()
      val readBuffer = ByteArray(8192)
      BufferedInputStream(FileInputStream(pcm), readBuffer.size).use { source ->
        var inputDone = false
        var outputDone = false
        while (!outputDone) {
          if (!inputDone) {
            val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
            if (inputIndex >= 0) {
              val input = codec.getInputBuffer(inputIndex) ?: throw
                AgentFailure("Кодировщик звука недоступен")
              // The length is masked with 1.inv() to an even byte count that fits both the read
              // buffer and the codec's input buffer.
              val bytes = source.read(
                readBuffer,
                0,
                minOf(readBuffer.size, input.remaining()) and 1.inv(),
              )
              // The timestamp comes from samples queued so far, e.g. 4096 samples at 16000 Hz give
              // 256000 µs.
              val timeUs = frames * 1_000_000L / sampleRate
              when {
                // End of file, or nothing read, queues an empty buffer flagged END_OF_STREAM so
                // the encoder can flush.
                bytes <= 0 -> {
                  codec.queueInputBuffer(
                    inputIndex,
                    0,
                    0,
                    timeUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                  )
                  inputDone = true
                }
                else -> {
                  // A read can still return an odd count, so the last byte is left out to keep
                  // whole 16-bit samples.
                  val stored = if (bytes % 2 == 1) bytes - 1 else bytes
                  input.put(readBuffer, 0, stored)
                  frames += stored / 2L
                  codec.queueInputBuffer(inputIndex, 0, stored, timeUs, 0)
                }
              }
            }
          }
          // The first poll in each round waits TIMEOUT_US. Later polls wait 0 while input remains,
          // then TIMEOUT_US while draining after end of stream.
          var outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
          while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            when {
              // The muxer can start only once. It normally starts from the codec's reported output
              // format.
              outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !muxerStarted -> {
                trackIndex = muxer.startMuxer(sampleRate, codec.outputFormat)
                muxerStarted = true
              }
              outputIndex >= 0 -> {
                val buffer = codec.getOutputBuffer(outputIndex)
                val configuration = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                if (buffer != null && info.size > 0 && !configuration) {
                  // If encoded data comes before a format change, the muxer is started from a
                  // plain format, and startMuxer adds csd-0 to it.
                  if (!muxerStarted) {
                    trackIndex = muxer.startMuxer(
                      sampleRate,
                      MediaFormat.createAudioFormat(MIME, sampleRate, 1),
                    )
                    muxerStarted = true
                  }
                  buffer.position(info.offset)
                  buffer.limit(info.offset + info.size)
                  muxer.writeSampleData(trackIndex, buffer, info)
                }
                codec.releaseOutputBuffer(outputIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                  outputDone = true
                  break
                }
              }
            }
            outputIndex = codec.dequeueOutputBuffer(info, if (inputDone) TIMEOUT_US else 0)
          }
        }
      }
      codec.stop()
      if (muxerStarted) muxer.stop()
    } catch (error: Throwable) {
      runCatching { codec.release() }
      runCatching { muxer.release() }
      temporary.delete()
      throw error
    }
    // Success needs a started muxer and at least one sample of input.
    val result = muxerStarted && frames > 0
    runCatching { codec.release() }
    runCatching { muxer.release() }
    if (!result) temporary.delete()
    if (!result) throw AgentFailure("Не удалось закодировать отрезок записи")
    // The target name appears only through this rename, so the muxer never writes to it directly.
    if (!temporary.renameTo(target)) {
      throw AgentFailure("Не удалось сохранить отрезок записи")
    }
    return frames
  }

  private fun MediaMuxer.startMuxer(sampleRate: Int, format: MediaFormat): Int {
    // An AudioSpecificConfig is supplied only when the format lacks csd-0. addTrack is followed by
    // start, so the file holds this one track.
    if (!format.containsKey("csd-0")) {
      format.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig(sampleRate)))
    }
    val index = addTrack(format)
    start()
    return index
  }

  private val SAMPLE_RATES = intArrayOf(
    96000,
    88200,
    64000,
    48000,
    44100,
    32000,
    24000,
    22050,
    16000,
    12000,
    11025,
    8000,
  )
}
