/*
 * Decides from a cached profile JSON whether a recording may start offline. Checks run in a fixed
 * order: work mode, missing profile, account access reason, device lookup by id, inactive device,
 * per-minute billing, then paid-until time. The first matching check returns, so a later rule
 * never overrides an earlier denial.
 */
package io.zenreria.agent

import java.time.Instant
import org.json.JSONObject

/**
 * Решает, может ли запись начаться без сети. Результат — число секунд,
 * сколько разрешено писать без связи, либо отказ с сообщением.
 */
object OfflineStart {

    sealed interface Decision

    data class Allowed(val maxSeconds: Int) : Decision

    data class Denied(val message: String) : Decision

    /** Предел для встречи: сутки. */
    const val MEETING_SECONDS = 24 * 60 * 60

    /** Предел для рабочего режима: пять минут. */
    const val WORK_SECONDS = 5 * 60

    fun decide(mode: String, profile: JSONObject?, deviceId: Int?, now: Long): Decision {
        // Work mode is allowed even with no profile at all.
        if (mode == "work") return Allowed(WORK_SECONDS)
        if (profile == null) {
            return Denied(
                "Нет сохранённых данных об устройствах. Подключитесь к интернету, чтобы начать встречу.",
            )
        }
        // Any reason present denies, whatever its text.
        if (profile.stringOrNull("deviceAccessReason") != null) {
            return Denied("Нет доступа к записи через устройства компании.")
        }
        val devices = profile.optJSONArray("devices")
        // With no devices array the range is empty, so this falls through to denial, as does an id
        // with no match.
        val device = (0 until (devices?.length() ?: 0)).map { devices!!.getJSONObject(it) }.firstOrNull {
            it.intOrNull("id") == deviceId
        } ?: return Denied("Устройство недоступно.")
        if (device.stringOrNull("reason") == "device_inactive") {
            return Denied("Устройство отключено администратором.")
        }
        // Поминутная оплата — без сети разрешено до суток.
        if (device.stringOrNull("billingMode") == "minutes") {
            return Allowed(MEETING_SECONDS)
        }
        val paidUntilMillis = device.stringOrNull("paidUntil")
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // A missing or unparseable paidUntil becomes null and is treated like a past date.
        if (paidUntilMillis != null && paidUntilMillis > now) {
            // Example: 90 minutes left gives 5400 s; three days left is capped at 86400; 500 ms
            // left gives 0, raised to 1.
            return Allowed(((paidUntilMillis - now) / 1000).coerceAtMost(MEETING_SECONDS.toLong()).toInt().coerceAtLeast(1))
        }
        return Denied(EXPIRED)
    }

    const val EXPIRED = "Срок истёк. Получите доступ для записи."
}
