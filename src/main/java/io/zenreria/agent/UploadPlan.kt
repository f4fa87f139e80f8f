package io.zenreria.agent

import kotlin.math.pow

/**
 * Pure upload-step planning. The caller picks a step with [next], performs
 * it, applies the result and asks again. Rules applied here:
 *
 *  - per-recording order: register, then context, then segments by index,
 *    then finish
 *  - cross-recording priority: earliest deadline first, and only when that
 *    recording has nothing uploadable does the next one with work proceed
 */
object UploadPlan {

    /** HTTP status codes treated as rejections. */
    val REJECTED: Set<Int> = setOf(400, 403, 404, 409, 422)

    /** One step the queue should perform next. */
    sealed interface Step { val job: AgentJob }

    /** Register the recording. */
    data class Register(override val job: AgentJob) : Step

    /** Upload the context snapshot at [revision]. */
    data class Context(override val job: AgentJob, val revision: Int) : Step

    /** Upload a single segment. */
    data class Segment(override val job: AgentJob, val segment: AgentSegment) : Step

    /** Finish the recording. */
    data class Finish(override val job: AgentJob) : Step

    /** True when a context snapshot is pending upload for this recording. */
    fun needsContext(job: AgentJob): Boolean =
        // A revision that was rejected is not retried; a newer revision
        // makes the job eligible again.
        job.contextRevision > job.contextUploadedRevision &&
            job.contextRevision != job.contextRejectedRevision

    /** True when the job belongs to the given (owner, company) pair. */
    fun owned(job: AgentJob, owner: Int, company: Int): Boolean =
        job.owner == owner && job.company == company

    /**
     * The single step to perform next, or null when nothing for [owner]/
     * [company] is currently uploadable. Jobs whose ids are in [skip] are
     * passed over.
     */
    fun next(jobs: List<AgentJob>, owner: Int, company: Int, skip: Set<String> = emptySet()): Step? {
        // The sort is stable, so jobs with equal deadlines keep their list order.
        for (job in jobs.sortedBy { it.deadline }) {
            if (job.id in skip || !owned(job, owner, company)) continue
            // Jobs waiting for authorization or marked failed are never
            // attempted by the queue.
            if (job.deliveryState == "waiting_auth" || job.deliveryState == "failed") continue
            // Registration comes before any context or segment upload for the same job.
            if (job.startRequest != null) return Register(job)
            if (needsContext(job)) return Context(job, job.contextRevision)
            // A finished job still gets its register and context steps above, but no segment or
            // finish step.
            if (job.finished) continue
            // The return inside let exits next, so the lowest-index segment not yet uploaded is
            // sent before anything else in this job, and Finish is reached only once every segment
            // is uploaded.
            job.segments
                .filter { !it.uploaded }
                .minByOrNull { it.index }
                ?.let { return Segment(job, it) }
            // A running job with no pending segments falls through, letting a later-deadline job
            // proceed.
            if (job.stopped) return Finish(job)
        }
        // Null also covers an empty list or one where every job was skipped.
        return null
    }

    /**
     * Seconds to wait before re-syncing after transient upload failures:
     * at least [retryAfter] when given, otherwise capped exponential
     * backoff by attempt count.
     */
    fun backoffSeconds(attempts: Int, retryAfter: Double?): Double =
        maxOf(retryAfter ?: 0.0, minOf(900.0, 15.0 * 2.0.pow(minOf(maxOf(attempts, 1), 6))))

    /**
     * The recordings to show in the recording list: this owner's jobs with
     * at least one segment. Undelivered recordings first, then delivered
     * ones (latest deadline first, capped at 20).
     */
    fun visible(jobs: List<AgentJob>, owner: Int, company: Int): List<AgentJob> {
        val owned = jobs
            .filter { owned(it, owner, company) && it.segments.isNotEmpty() }
            .sortedByDescending { it.deadline }
        val active = owned.filter { !it.delivered }
        // The list is already sorted latest-deadline first, so this keeps the 20 most recent
        // delivered jobs.
        val delivered = owned.filter { it.delivered }.take(20)
        return active + delivered
    }

    /**
     * Derived display state for a recording row:
     *  - "delivered"   — delivered
     *  - "interrupted" — interrupted and not stopped
     *  - otherwise the queue's [AgentJob.deliveryState] when set
     *  - "saved"       — stopped
     *  - "recording"   — still running
     */
    fun deliveryState(job: AgentJob): String = when {
        job.delivered -> "delivered"
        // Interruption outranks the queue's state only while the recording is not stopped.
        job.interrupted && !job.stopped -> "interrupted"
        job.deliveryState != null -> job.deliveryState
        job.stopped -> "saved"
        else -> "recording"
    }
}
