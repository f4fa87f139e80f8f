/*
 * Runs a foreground service with a recording notification while the microphone records. start()
 * launches it through startForegroundService, and onStartCommand then promotes it with
 * startForeground. An intent carrying ACTION_STOP is routed to AgentRecorder instead of starting
 * the foreground state. finish() stops the service directly, and neither path asks the system to
 * restart it.
 */
package io.zenreria.agent

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Foreground-сервис с уведомлением о записи, пока идёт запись с микрофона.
 */
class RecordingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AgentRuntime.init(this)
        // Команда остановки: без активной записи сервис просто завершается,
        // иначе останавливается запись.
        if (intent?.action == ACTION_STOP) {
            // With no snapshot there is nothing to stop, so the service ends itself. Otherwise it
            // only asks AgentRecorder to stop, with an empty callback.
            if (AgentRecorder.snapshot() == null) stopSelf()
            else AgentRecorder.stop(null) { }
            return START_NOT_STICKY
        }
        val notification = AgentNotifications.recording(this)
        // On Android 11 and later the microphone service type is declared with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                AgentNotifications.RECORDING_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(AgentNotifications.RECORDING_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Смахивание задачи запись не останавливает. */
    override fun onTaskRemoved(rootIntent: Intent?) {}

    companion object {
        const val ACTION_STOP = "io.zenreria.agent.STOP_RECORDING"

        /**
         * A service started this way must call startForeground; onStartCommand does so for every
         * intent without the stop action.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecordingService::class.java),
            )
        }

        fun finish(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }
}
