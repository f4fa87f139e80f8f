/*
 * Captures 16-bit mono microphone audio on a worker thread and writes it into numbered `.pcm` part
 * files of up to 60 seconds each. Each full part goes to a single-thread encoder that runs
 * `AacEncoder.segment` and posts the result to the main thread. `start` must run before `stop`.
 * Capture ends itself when the deadline passes or `maxSeconds` of audio is written, posting
 * `onLimit`. `stop` flushes the last part, waits for pending encodes, then reports completion; all
 * callbacks except `onPcm` run on the main looper.
 */
package io.zenreria.agent

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Records the agent microphone into one or more one-minute files and
 * tracks the length and deadline limits.
 */
class AgentAudioRecorder(
    private val folder: File,
    private val input: AgentInput,
    private val maxSeconds: Int,
    private val deadline: Long,
    private val onSegment: (AgentSegment) -> Unit,
    private val onLimit: () -> Unit,
    private val onError: (String) -> Unit,
    /** Live chunks for streaming transcription; the buffer is reused between calls. */
    private val onPcm: ((ByteArray, Int) -> Unit)? = null,
    firstIndex: Int = 0,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Cleared by `stop` on another thread and read by the capture loop, so it must be volatile.
     */
    @Volatile private var running = false
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var part: FileOutputStream? = null
    /**
     * A single thread keeps parts encoded in index order and lets `stop` wait on one queue.
     */
    private val encoder: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The current part is written to `"$index.pcm"`; the index grows by one at each rollover.
     */
    private var index = firstIndex
    private var partFrames = 0L
    @Volatile private var totalFrames = 0L

    val sampleRate: Int get() = input.sampleRate
    /**
     * For example, 480000 frames at 16000 Hz gives 30.0 s.
     */
    val seconds: Double get() = totalFrames.toDouble() / sampleRate
    /** Audio session of the active recording, or 0 when there is none. */
    val sessionId: Int get() = record?.audioSessionId ?: 0

    fun start() {
        val min = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A value of zero or below means the device rejects this rate or format.
        if (min <= 0) {
            throw AgentFailure("Микрофон не поддерживает запись с частотой $sampleRate Гц")
        }
        // The buffer is at least 200 ms of audio: `sampleRate / 5 * 2` bytes, which is 6400 at
        // 16000 Hz.
        @Suppress("DEPRECATION")
        val recorder = AudioRecord(
            input.source,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, sampleRate / 5 * 2),
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw AgentFailure("Микрофон недоступен")
        }
        // Explicit route: a pinned headset wins over the platform's own picking.
        input.device?.let { recorder.preferredDevice = it }
        folder.mkdirs()
        // The part file is opened before recording starts, so the capture thread always has a
        // destination.
        openPart()
        recorder.startRecording()
        // `startRecording` can fail without throwing, so the failure is undone here, including the
        // empty part file.
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release()
            part?.close()
            File(folder, "$index.pcm").delete()
            throw AgentFailure("Не удалось запустить выбранный микрофон. Переподключите гарнитуру и обновите список микрофонов.")
        }
        record = recorder
        // `running` is set before the thread starts; otherwise the loop would exit at once.
        running = true
        val worker = Thread({ capture(recorder) }, "zenreria-audio")
        worker.start()
        thread = worker
    }

    private fun openPart() {
        part = FileOutputStream(File(folder, "$index.pcm"))
        partFrames = 0
    }

    private fun capture(recorder: AudioRecord) {
        // At 16000 Hz this is 3200 bytes, or 1600 frames.
        val size = sampleRate / 10 * 2 // ~100 ms of 16-bit mono
        val buffer = ByteArray(size)
        val maxFrames = maxSeconds.toLong() * sampleRate
        val partTarget = SEGMENT_SECONDS.toLong() * sampleRate
        try {
            while (running) {
                // Limits are checked before each read, so a cap reached mid-chunk posts `onLimit`
                // on the next pass. The open part is left for `stop` to close.
                if (System.currentTimeMillis() >= deadline || totalFrames >= maxFrames) {
                    running = false
                    main.post { onLimit() }
                    return
                }
                val read = recorder.read(buffer, 0, buffer.size)
                if (read < 0) throw AgentFailure("микрофон перестал отдавать звук (код $read)")
                if (read > 0) {
                    // Runs on the capture thread and gets the whole read, even bytes past the cap;
                    // the buffer is overwritten next read.
                    onPcm?.invoke(buffer, read)
                }
                var offset = 0
                while (offset < read && totalFrames < maxFrames) {
                    // The frame count is the smallest of three: frames left in the read, frames
                    // left in the part, and frames left under the cap. For example, with 1600
                    // frames read and 1000 left in the part, 1000 frames are written, the part
                    // rolls over, and the next pass writes 600.
                    val frames =
                        minOf((read - offset) / 2L, partTarget - partFrames, maxFrames - totalFrames)
                            .toInt()
                    if (frames <= 0) break
                    part?.write(buffer, offset, frames * 2)
                    offset += frames * 2
                    totalFrames += frames
                    partFrames += frames
                    if (partFrames >= partTarget) {
                        closePart(true)
                        index += 1
                        openPart()
                    }
                }
            }
        } catch (e: Exception) {
            // If `stop` already cleared `running`, the exception is dropped rather than reported.
            if (running) {
                running = false
                main.post { onError(e.message ?: "ошибка записи") }
            }
        }
    }

    /** Closes the current part and encodes it to AAC on the encoder thread,
     *  handing the segment up; an empty part is deleted instead. */
    private fun closePart(async: Boolean) {
        val out = part ?: return
        part = null
        // The data is flushed to disk before the encoder thread reads the file.
        out.fd.sync()
        out.close()
        val pcm = File(folder, "$index.pcm")
        // A part with no frames, such as one opened just before `stop`, yields no segment.
        if (partFrames == 0L) {
            pcm.delete()
            return
        }
        // The index is captured now, because `capture` increments it right after this returns.
        val segmentIndex = index
        val encode: () -> Boolean = {
            val segment = AacEncoder.segment(pcm, segmentIndex, sampleRate)
            main.post { onSegment(segment) }
        }
        // Capture closes parts asynchronously so recording is never blocked. `stop` waits instead,
        // and `get` rethrows an encode failure wrapped in `ExecutionException`.
        if (async) {
            encoder.execute {
                runCatching(encode).onFailure { error ->
                    main.post { onError(error.message ?: "не удалось закодировать отрезок") }
                }
            }
        } else {
            encoder.submit(Callable(encode)).get()
        }
    }

    fun stop(completion: (Throwable?) -> Unit) {
        // Cleared first, so the capture loop exits after its current read.
        running = false
        val recorder = record
        record = null
        Thread({
            val error = runCatching {
                runCatching { recorder?.stop() }
                // The join keeps the capture thread from writing while `closePart` closes the
                // file.
                thread?.join(2000)
                recorder?.release()
                closePart(false)
                // This empty task returns only after every earlier encode queued by capture has
                // finished.
                encoder.submit(Runnable {}).get()
            }.exceptionOrNull()
            encoder.shutdown()
            // `cause` unwraps the `ExecutionException` from `get`.
            main.post { completion(error?.let { it.cause ?: it }) }
        }, "zenreria-audio-stop").start()
    }

    companion object {
        /** One minute per part file. */
        private const val SEGMENT_SECONDS = 60
    }
}
