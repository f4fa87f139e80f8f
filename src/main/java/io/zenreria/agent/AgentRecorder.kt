/*
 * Runs one audio recording at a time on the main looper. start connects the input on a background
 * thread, then sets the active recording and starts the foreground service, the device-removal
 * callback, a wake lock and a one-second ticker. The ticker checks the deadline, calls or system
 * silencing, free space and notification refreshes. These checks, a removed input, a failed
 * segment save and the recorder's own callbacks all end the recording through halt. The active
 * recording and the starting and stopping flags together make up busy, which blocks overlapping
 * actions.
 */
package io.zenreria.agent

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Владеет текущей записью: запуск, остановка и обрывы (отключение входа,
 * звонок, нехватка места, дедлайн).
 */
object AgentRecorder {

    /**
     * Free-space thresholds in bytes, checked every 60 ticks: 52428800 is 50 MiB and 209715200 is
     * 200 MiB.
     */
    const val STORAGE_STOP_BYTES = 52428800L
    const val STORAGE_WARN_BYTES = 209715200L

    /**
     * A read-only view for callers; seconds is the total for the job including earlier segments,
     * and the broadcast fields stay null unless the live transcript is broadcasting.
     */
    data class Snapshot(
        val id: String,
        val mode: String,
        val title: String?,
        val maxSeconds: Int,
        val seconds: Double,
        val inputName: String,
        val startedAt: Long,
        val broadcast: AgentLiveTranscript.State? = null,
        val broadcastFailure: String? = null,
    )

    /**
     * Holds the state of the current recording; offset is the seconds already recorded in earlier
     * segments, so with offset 180 and 30 s from audio, seconds is 210.
     */
    private class Active(
        val job: AgentJob,
        val input: AgentInput,
        val audio: AgentAudioRecorder,
        val startedAt: Long,
        val live: AgentLiveTranscript?,
        val offset: Double,
    ) {
        val seconds: Double get() = offset + audio.seconds
    }

    private var active: Active? = null
    /**
     * Stays true from start until the background connect result is handled on the main looper.
     */
    var starting = false
        private set
    /**
     * Stays true from halt until the recorder reports back from its own stop.
     */
    var stopping = false
        private set

    /** Нельзя начать новое действие, пока запись идёт, запускается или останавливается. */
    val busy: Boolean get() = active != null || starting || stopping

    val activeId: String? get() = active?.job?.id

    /** Мало места (меньше STORAGE_WARN_BYTES); ниже STORAGE_STOP_BYTES запись прекращается. */
    var storageLow = false
        private set

    /** Вызывается с id задания после успешной остановки записи. */
    var onStopped: ((String) -> Unit)? = null
    /**
     * The ticker, the device callback and the post-connect setup all run through this main-looper
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val ticker = Runnable { tick() }
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Counts ticker runs since the last start; the 15- and 60-tick intervals depend on it.
     */
    private var ticks = 0

    /**
     * Returns null while nothing is recording, and also while a start is still connecting.
     */
    fun snapshot(): Snapshot? {
        val current = active ?: return null
        // Состояние трансляции показываем, только пока запись транслируется.
        val broadcast = current.live?.takeIf { it.broadcast }
        return Snapshot(
            current.job.id, current.job.mode, current.job.title,
            current.job.maxSeconds, current.seconds, current.input.name, current.startedAt,
            broadcast?.state, broadcast?.failure,
        )
    }

    fun start(
        context: Context,
        job: AgentJob,
        input: AgentInput,
        live: AgentLiveTranscript?,
        completion: (Throwable?) -> Unit,
    ) {
        // Rejects at once through completion, without touching any state.
        if (busy) {
            completion(AgentFailure("Дождитесь завершения предыдущего действия"))
            return
        }
        starting = true
        val app = context.applicationContext
        val folder = AgentRuntime.jobs.folder(job.id)
        // Уже записанное время вычитается из лимита; отрезок без длительности считается за 60 с.
        val offset = job.segments.sumOf { it.seconds ?: 60.0 }
        val remaining = (job.maxSeconds - offset).toInt()
        // The lambdas here save each finished segment, stop with a limit message (work mode names
        // the 5-minute limit), stop with the recorder's error text, and, when live is set, feed
        // raw buffers to the transcript.
        val audio = AgentAudioRecorder(
            folder,
            input,
            remaining,
            job.deadline,
            { segment -> accept(job.id, segment, folder) },
            {
                stop(
                    if (job.mode == "work")
                        "Достигнут предел 5 минут."
                    else "Достигнут предел разрешённой записи.",
                ) {}
            },
            { stop("Запись остановлена: $it") {} },
            live?.let { transcript -> { buffer, count -> transcript.feed(buffer, count) } },
            AgentJobStore.nextIndex(job),
        )
        // Подключение входа может блокировать — выполняем в фоновом потоке.
        Thread({
            // The error is captured instead of thrown, so the main looper handles success and
            // failure in one place.
            val error: Throwable? = try {
                if (AgentInputs.connect(app, input)) {
                    audio.start()
                    null
                } else {
                    throw AgentFailure(
                        "Bluetooth-гарнитура не подключилась. Проверьте, что она в режиме разговора, и повторите.",
                    )
                }
            } catch (e: Throwable) {
                e
            }
            main.post {
                starting = false
                // On failure active is never set, so busy clears; the input is released and the
                // transcript stopped.
                if (error != null) {
                    AgentInputs.release(app, input)
                    live?.stop()
                    completion(error)
                    return@post
                }
                // Старт offset секунд назад: отсчёт учитывает уже записанные отрезки.
                active = Active(job, input, audio, System.currentTimeMillis() - (offset * 1000).toLong(), live, offset)
                storageLow = false
                RecordingService.start(app)
                app.getSystemService(AudioManager::class.java)
                    .registerAudioDeviceCallback(devices, main)
                wakeLock = app.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenreria:recording").also {
                        // Timeout is the remaining time plus 120 s: maxSeconds 300 and offset 180
                        // give (120 + 120) * 1000 = 240000 ms.
                        it.acquire(((job.maxSeconds - offset).toLong() + 120) * 1000)
                    }
                ticks = 0
                main.postDelayed(ticker, 1000)
                completion(null)
            }
        }, "zenreria-audio-start").start()
    }

    /**
     * Adds a finished segment to the job unless a segment with the same index is already there, so
     * a repeated delivery is not counted twice.
     */
    private fun accept(id: String, segment: AgentSegment, folder: File) {
        try {
            AgentRuntime.jobs.update(id) { job ->
                if (job.segments.any { it.index == segment.index }) job
                else job.copy(segments = job.segments + segment)
            }
            // The raw .pcm is deleted only after the job update succeeds; if update throws, the
            // file stays and the recording stops.
            File(folder, "${segment.index}.pcm").delete()
            AgentUploadQueue.pump()
        } catch (e: Exception) {
            // Очередь не пополнилась — продолжать запись бессмысленно.
            stop("Не удалось сохранить очередь: ${e.message}") {}
        }
    }

    private fun tick() {
        // When nothing is active, the ticker is not reposted, which ends the loop.
        val active = active ?: return
        val app = AgentRuntime.app
        // Дедлайн проверяем по часам.
        if (System.currentTimeMillis() >= active.job.deadline) {
            stop("Достигнут предел разрешённой записи.") {}
            return
        }
        val manager = app.getSystemService(AudioManager::class.java)
        // Звонок занимает микрофон; режим связи учитываем только вне Bluetooth.
        val blocked = manager.mode == AudioManager.MODE_IN_CALL
            || (manager.mode == AudioManager.MODE_IN_COMMUNICATION && !active.input.bluetooth)
        // Система может заглушить наш поток записи без смены режима.
        val session = active.audio.sessionId
        // isClientSilenced exists only from Android Q, so on older versions only the audio mode is
        // checked.
        val silenced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            manager.activeRecordingConfigurations.any {
                it.clientAudioSessionId == session && it.isClientSilenced
            }
        if (blocked || silenced) {
            stop("Запись остановлена: микрофон занят звонком или другим приложением.") {}
            return
        }

        ticks++
        // Место проверяем раз в 60 тиков.
        if (ticks % 60 == 0) {
            val free = app.filesDir.usableSpace
            // Смену прерываем, остальную запись останавливаем.
            if (free < STORAGE_STOP_BYTES) {
                if (active.job.isShift) {
                    interrupt("На телефоне закончилось место. Освободите место и продолжите смену.")
                    return
                }
                stop("Запись остановлена: На телефоне закончилось место.") {}
                return
            }
            val low = free < STORAGE_WARN_BYTES
            // Notifications are refreshed only when the low-space flag actually flips.
            if (low != storageLow) {
                storageLow = low
                AgentNotifications.update(app)
            }
        }
        val left = active.job.maxSeconds - active.seconds
        // Refreshes every 15 ticks, or on every tick in work mode once 31 s or less remain:
        // maxSeconds 300 and seconds 270 give left 30.
        if (ticks % 15 == 0 || (active.job.mode == "work" && left <= 31)) {
            AgentNotifications.update(app)
        }
        // Reposting only at the end means every stop path above returns without scheduling another
        // tick.
        main.postDelayed(ticker, 1000)
    }

    /** Закончить запись и сдать её. */
    fun stop(message: String?, completion: (Throwable?) -> Unit) = halt(message, interrupted = false, completion)

    /** Прервать запись с причиной reason: задание помечается прерванным, а не завершённым. */
    fun interrupt(reason: String) = halt(reason, interrupted = true) {}

    /**
     * Shared by stop and interrupt. A second call while stopping fails through completion. The
     * ticker is removed first, so no check runs during shutdown. Cleanup waits for the recorder's
     * stop callback, and active is cleared before any completion or onStopped call, so those calls
     * already see busy as false.
     */
    private fun halt(message: String?, interrupted: Boolean, completion: (Throwable?) -> Unit) {
        val active = active
        if (active == null || stopping) {
            completion(AgentFailure("Запись уже завершается"))
            return
        }
        stopping = true
        main.removeCallbacks(ticker)
        val app = AgentRuntime.app
        // Причину остановки сохраняем в задании.
        if (message != null) {
            // Saved before the recorder stops, so the reason stays even if stopping fails; a
            // failed update here is ignored.
            runCatching { AgentRuntime.jobs.update(active.job.id) { it.copy(stopReason = message) } }
        }
        active.live?.stop()
        active.audio.stop { error ->
            AgentInputs.release(app, active.input)
            app.getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(devices)
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = null
            RecordingService.finish(app)
            this.active = null
            stopping = false
            // On error the job is not marked stopped or interrupted, and no result notification
            // is shown.
            if (error != null) {
                AgentUploadQueue.errorMessage = error.message
                completion(error)
                return@stop
            }
            // An interrupted job keeps stopped unchanged and only gets interrupted and the reason;
            // finished may be null, which skips the notifications.
            val finished = AgentRuntime.jobs.update(active.job.id) {
                if (interrupted) it.copy(stopReason = message, interrupted = true)
                else it.copy(stopped = true, stopReason = message, interrupted = false)
            }
            AgentUploadQueue.errorMessage = null
            AgentUploadQueue.pump()
            AgentUploadQueue.scheduleBackground(app)
            // Результат показываем, только если задание не доставлено и в нём есть отрезки.
            if (interrupted) {
                finished?.let { AgentNotifications.interrupted(app, it) }
            } else {
                finished?.takeIf { !it.delivered && it.segments.isNotEmpty() }
                    ?.let { AgentNotifications.result(app, it) }
            }
            onStopped?.invoke(active.job.id)
            completion(null)
        }
    }

    // Если отключилось устройство, с которого идёт запись, смену прерываем,
    // а остальную запись останавливаем.
    private val devices = object : AudioDeviceCallback() {
        // Ignores removals while nothing is recording, when the input has no device, or when the
        // recording device is not among those removed.
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            val current = active ?: return
            val inputId = current.input.device?.id ?: return
            if (removedDevices.none { it.id == inputId }) return
            val reason = disconnectReason(current.input.name, System.currentTimeMillis())
            if (current.job.isShift) interrupt(reason) else stop("Запись остановлена: $reason") {}
        }
    }

    /**
     * Formats the time as HH:mm in the default time zone; name "Mic" at 14:05 gives «Mic»
     * отключился в 14:05.
     */
    fun disconnectReason(name: String, at: Long): String {
        val time = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(at))
        return "«$name» отключился в $time."
    }
}
