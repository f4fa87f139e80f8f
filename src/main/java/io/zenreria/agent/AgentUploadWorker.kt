/*
 * WorkManager entry point: drains the upload queue and blocks until done, then asks for a retry
 * while a job still waits for the network.
 */
package io.zenreria.agent

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class AgentUploadWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // The process may have been started only for this worker, so the runtime is initialized
        // before draining.
        AgentRuntime.init(applicationContext)
        return if (AgentUploadQueue.drainBlocking()) Result.retry() else Result.success()
    }
}
