/*
 * Decides whether the app may run in the background and, when it may not, supplies
 * manufacturer-specific guidance and settings shortcuts. backgroundAllowed reads only PowerManager
 * and ActivityManager. vendor maps a manufacturer string to a Vendor holding a display name,
 * instruction steps and component pairs. backgroundSettingsIntents builds on vendor, turning its
 * pairs into explicit intents and then appending two system settings intents. Nothing is cached or
 * shared between calls; vendor rebuilds its result on each call.
 */
package io.zenreria.agent

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Checks whether the agent may keep running in the background and lists the
 * manufacturer-specific settings screens where the user can allow it.
 */
object AgentReadiness {

    /**
     * Generic battery instruction used both in the Samsung entry and in the fallback branch, so
     * those two step lists both contain it.
     */
    private const val GENERAL = "Настройки → Приложения → Zenreria Agent → Батарея → «Без ограничений»"

    /**
     * steps are human-readable instructions kept in display order. screens holds
     * package-to-activity-class pairs that become explicit component intents, and it is empty for
     * unrecognised manufacturers.
     */
    data class Vendor(val name: String, val steps: List<String>, val screens: List<Pair<String, String>>)

    /** True when battery optimizations are ignored for the app and background use is not restricted. */
    fun backgroundAllowed(context: Context): Boolean {
        val power = context.getSystemService(PowerManager::class.java)
        val activity = context.getSystemService(ActivityManager::class.java)
        /**
         * Both checks must pass, because they are separate user controls. An app on the
         * battery-optimization whitelist whose background use is still restricted in app settings
         * yields false.
         */
        return power.isIgnoringBatteryOptimizations(context.packageName) &&
            !activity.isBackgroundRestricted
    }

    /**
     * Input is trimmed and lowercased first, so " Xiaomi " matches "xiaomi". Several brands share
     * one entry: redmi and poco map to the Xiaomi entry, and oppo and realme share one screen but
     * keep their own names. Any other value is echoed back with its first character uppercased, so
     * "google" becomes "Google". A blank string falls back to a generic word.
     */
    fun vendor(manufacturer: String): Vendor = when (manufacturer.trim().lowercase()) {
        "huawei" -> Vendor(
            "Huawei",
            listOf(
                "Диспетчер телефона → Запуск приложений → Zenreria Agent → «Управлять вручную», все переключатели включены",
            ),
            listOf(
                "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            ),
        )
        "honor" -> Vendor(
            "Honor",
            listOf(
                "Диспетчер телефона → Запуск приложений → Zenreria Agent → «Управлять вручную», все переключатели включены",
            ),
            listOf(
                "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
        )
        "xiaomi", "redmi", "poco" -> Vendor(
            "Xiaomi",
            listOf(
                "Безопасность → Автозапуск → включите Zenreria Agent",
                "Настройки → Приложения → Zenreria Agent → Контроль активности → «Нет ограничений»",
            ),
            listOf(
                "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        "oppo", "realme" -> Vendor(
            if (manufacturer.trim().lowercase() == "oppo") "OPPO" else "realme",
            listOf(
                "Настройки → Батарея → Zenreria Agent → «Разрешить фоновую активность»",
            ),
            listOf(
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
        )
        "vivo" -> Vendor(
            "vivo",
            listOf(
                "i Manager → Диспетчер приложений → Автозапуск → включите Zenreria Agent",
            ),
            listOf(
                "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            ),
        )
        "oneplus" -> Vendor(
            "OnePlus",
            listOf(
                "Настройки → Батарея → Оптимизация батареи → Zenreria Agent → «Не оптимизировать»",
                "Недавние приложения → закрепите Zenreria Agent замком",
            ),
            listOf(
                "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            ),
        )
        "samsung" -> Vendor(
            "Samsung",
            listOf(
                GENERAL,
                "Уход за устройством → Батарея → Ограничения → уберите Zenreria Agent из «Спящих»",
            ),
            listOf(
                "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
            ),
        )
        else -> Vendor(
            manufacturer.trim().replaceFirstChar { it.uppercase() }.ifEmpty { "телефон" },
            listOf(
                GENERAL,
            ),
            emptyList(),
        )
    }

    /** Vendor screens first, then the system battery-optimization and app-details settings. */
    fun backgroundSettingsIntents(context: Context, manufacturer: String): List<Intent> {
        // Order is vendor component intents first, then the battery-optimization list, then this
        // package's app-details page. For an unknown manufacturer the list holds only the two
        // system intents. The package URI is built from context.packageName, so the details page
        // opens for whichever package owns the context.
        return vendor(manufacturer).screens
            .map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
            .plus(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            .plus(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
    }
}
