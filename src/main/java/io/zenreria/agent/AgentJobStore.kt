package io.zenreria.agent

import java.io.File
import org.json.JSONObject

/**
 * The on-disk job queue. One folder per job holds its `manifest.json` and its audio files.
 */
class AgentJobStore(val root: File) {
    private val lock = Any()
    private val jobs = mutableMapOf<String, AgentJob>()

    init {
        root.mkdirs()
        for (folder in root.listFiles().orEmpty()) {
            val manifest = File(folder, MANIFEST)
            if (!manifest.isFile) continue
            // A manifest that cannot be read or parsed is skipped, so that job is simply not
            // loaded.
            runCatching { AgentJob.fromJson(JSONObject(manifest.readText())) }
                .getOrNull()
                ?.let { jobs[it.id] = it }
        }
    }

    fun folder(id: String): File = File(root, id)

    fun all(): List<AgentJob> = synchronized(lock) { jobs.values.toList() }

    fun get(id: String): AgentJob? = synchronized(lock) { jobs[id] }

    fun save(job: AgentJob) = synchronized(lock) {
        val folder = folder(job.id).apply { mkdirs() }
        // Writing to a temporary file and then renaming it means a crash mid-write leaves the
        // previous manifest intact.
        val temp = File(folder, "$MANIFEST.tmp")
        temp.writeText(job.toJson().toString())
        // If the rename fails, the in-memory map keeps the old job.
        if (!temp.renameTo(File(folder, MANIFEST))) throw AgentFailure("Не удалось сохранить очередь записи")
        jobs[job.id] = job
    }

    /**
     * The change runs under the lock. If saving throws, the cached job stays unchanged.
     */
    fun update(id: String, change: (AgentJob) -> AgentJob): AgentJob? = synchronized(lock) {
        val current = jobs[id] ?: return null
        val next = change(current)
        save(next)
        next
    }

    fun remove(id: String): AgentJob? = synchronized(lock) {
        folder(id).deleteRecursively()
        jobs.remove(id)
    }

    companion object {
        const val MANIFEST = "manifest.json"

        /** Least remaining time, in seconds, for which an interrupted shift is resumed. */
        const val MIN_RESUME_SECONDS = 60

        /** Index for the next new segment, above anything already in the store. */
        fun nextIndex(job: AgentJob): Int = (job.segments.maxOfOrNull { it.index } ?: -1) + 1

        /**
         * Seconds still allowed: the smaller of the unused recording budget and the time
         * left until the deadline. A segment of unknown length counts as a minute.
         */
        fun remainingSeconds(job: AgentJob, now: Long): Int {
            // For example, with segments of 600 s and of unknown length, cut is 660. With
            // maxSeconds 3600 and the deadline 1,200,000 ms away, the result is min(2940, 1200) =
            // 1200.
            val cut = job.segments.sumOf { it.seconds ?: 60.0 }
            // The deadline is in milliseconds, hence the division. A past deadline or an overspent
            // budget gives 0.
            return minOf(
                job.maxSeconds - cut,
                (job.deadline - now) / 1_000.0,
            ).toInt().coerceAtLeast(0)
        }

        const val SHIFT_STOPPED_BY_SYSTEM =
            "Телефон остановил приложение. Записанное сохранено — продолжите смену."

        /**
         * Repair a job after the app died mid-write.
         *
         * PCM files whose index the manifest does not know yet are encoded in index order
         * and added as segments, unless the job is already stopped; files shorter than two
         * bytes are dropped. PCM of a segment the manifest already has is deleted, but a
         * segment that is neither uploaded nor present on disk is an error.
         *
         * An unstopped long shift with enough time left is marked interrupted so it can be
         * resumed; any other unstopped job is stopped.
         */
        @Throws(AgentFailure::class)
        fun recover(
            store: AgentJobStore,
            original: AgentJob,
            now: Long = System.currentTimeMillis(),
            encode: (File, Int, Int) -> AgentSegment,
        ): AgentJob {
            val folder = store.folder(original.id)
            var job = original
            // Names that are not numbers sort last and are then skipped without being deleted.
            for (pcm in folder.listFiles { file -> file.extension == "pcm" }.orEmpty()
                .sortedBy { it.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE }) {
                val index = pcm.nameWithoutExtension.toIntOrNull() ?: continue
                val known = job.segments.firstOrNull { it.index == index }
                if (known != null) {
                    if (!known.uploaded && !File(folder, known.filename).isFile) {
                        throw AgentFailure("Сохранённый отрезок недоступен. Исходный звук оставлен на телефоне.")
                    }
                } else {
                    // For a stopped job, unknown PCM files are left on disk.
                    if (job.stopped) continue
                    if (pcm.length() < 2) {
                        pcm.delete()
                        continue
                    }
                    job = job.copy(segments = job.segments + encode(pcm, index, job.sampleRate))
                    // Saving before deleting the PCM means a crash in between finds the segment
                    // already known, and the file is only deleted.
                    store.save(job)
                }
                pcm.delete()
            }
            // Uploaded segments no longer need their audio on disk.
            for (segment in job.segments.filter { it.uploaded }) File(folder, segment.filename).delete()

            if (job.stopped) return job
            val longShiftActive = job.isShift && remainingSeconds(job, now) >= MIN_RESUME_SECONDS
            // The first recovery marks the shift interrupted. A later recovery keeps it as is
            // while time remains, and otherwise stops it as expired.
            val next = if (longShiftActive && !job.interrupted) job.copy(
                stopReason = job.stopReason ?: SHIFT_STOPPED_BY_SYSTEM,
                interrupted = true,
            ) else if (longShiftActive) {
                job
            } else if (job.interrupted) {
                job.copy(stopped = true, interrupted = false, stopReason = SHIFT_EXPIRED)
            } else {
                job.copy(stopped = true, stopReason = job.stopReason ?: STOPPED_BY_CRASH)
            }
            if (next != job) store.save(next)
            return next
        }

        const val STOPPED_BY_CRASH =
            "Запись прервалась. Сохранившиеся отрезки будут отправлены."
        const val SHIFT_EXPIRED =
            "Смена не продолжена до конца разрешённого времени. Записанное отправлено."
    }
}
