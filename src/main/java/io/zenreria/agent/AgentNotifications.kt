/*
 * Builds and posts the app's notifications on two channels that createChannels sets up. The
 * recording notification is ongoing and low importance, shows elapsed and maximum time from
 * AgentRecorder.snapshot(), and carries a stop action aimed at RecordingService. Result
 * notifications all share one id and use the job id as tag, so each job has at most one: a later
 * result or interruption for that job replaces it, and cancelResult removes only that job's. Every
 * post goes through post, which drops a SecurityException.
 */
package io.zenreria.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The recording's foreground notification and one result notification per job. */
object AgentNotifications {
    private const val RECORDING_CHANNEL = "recording"
    private const val RESULT_CHANNEL = "results"
    /** RecordingService's foreground id. */
    const val RECORDING_ID = 7301
    /** Result notifications are told apart by the job id as their tag. */
    private const val RESULT_ID = 7302

    fun createChannels(context: Context) {
        // Re-creating an existing channel with the same id keeps the user's settings for it.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel(RECORDING_CHANNEL, "Запись", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(RESULT_CHANNEL, "Результаты записи", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    private fun openApp(context: Context, showRecording: Boolean): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("io.zenreria.agent.SHOW_RECORDING", showRecording)
        // Distinct request codes keep the two PendingIntents apart; extras don't count when
        // intents are compared, so with FLAG_UPDATE_CURRENT one would otherwise overwrite the
        // other's SHOW_RECORDING value.
        return PendingIntent.getActivity(context, if (showRecording) 1 else 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Minutes don't wrap into hours: 125 gives "2:05", 3725 gives "62:05".
     */
    private fun clock(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

    fun recording(context: Context): Notification {
        val state = AgentRecorder.snapshot()
        val stop = PendingIntent.getService(context, 0,
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // E.g. 65.7 elapsed of 300 gives "1:05 из 5:00"; elapsed seconds are truncated, and the
        // text is empty when nothing is recording.
        val text = state?.let { "${clock(it.seconds.toInt())} из ${clock(it.maxSeconds)}" } ?: ""
        // setOnlyAlertOnce keeps the repeated posts from update silent.
        return NotificationCompat.Builder(context, RECORDING_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_zenreria)
            .setContentTitle(state?.title ?: "Идёт запись")
            .setContentText(if (AgentRecorder.storageLow) "$text · мало места на телефоне" else text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context, true))
            .addAction(0, "Остановить", stop)
            .build()
    }

    /** Re-posts the recording notification while a recording runs. */
    fun update(context: Context) {
        // Never re-posts once the recording has ended, so a stopped recording's notification isn't
        // brought back.
        if (AgentRecorder.snapshot() == null) return
        // Posting with RECORDING_ID and no tag replaces the foreground notification in place.
        post(context, null, RECORDING_ID, recording(context))
    }

    fun result(context: Context, job: AgentJob) = post(context, job.id, RESULT_ID,
        resultNotification(context, job.title ?: "Запись сохранена", "Запись сохранена и отправляется."))

    fun interrupted(context: Context, job: AgentJob) = post(context, job.id, RESULT_ID,
        resultNotification(context, "Смена прервана", job.stopReason ?: "Откройте приложение, чтобы продолжить смену."))

    /**
     * Cancels only when both the job-id tag and RESULT_ID match what was posted.
     */
    fun cancelResult(context: Context, id: String) = NotificationManagerCompat.from(context).cancel(id, RESULT_ID)

    private fun resultNotification(context: Context, title: String, text: String) =
        NotificationCompat.Builder(context, RESULT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_zenreria)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, false))
            .build()

    /** Without the notification permission nothing is shown. */
    private fun post(context: Context, tag: String?, id: Int, notification: Notification) {
        // A SecurityException from notify is swallowed so callers carry on as if it had been
        // posted.
        try {
            NotificationManagerCompat.from(context).notify(tag, id, notification)
        } catch (_: SecurityException) {
        }
    }
}
