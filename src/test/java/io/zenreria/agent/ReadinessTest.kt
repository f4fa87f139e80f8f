/*
 * Checks what the bridge reports about device readiness and which system settings screens its
 * calls open. It also checks how microphone inputs are listed and how that listing depends on the
 * microphone permission.
 */
package io.zenreria.agent

import android.provider.Settings
import io.zenreria.agent.stubs.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadinessTest : AppTest() {
    @Test
    fun readinessAsksForNotificationsAndOpensBatterySettings() {
        start()
        val readiness = ok(web.call("deviceReadiness"))
        assertEquals("prompt", readiness.getString("microphone"))
        assertEquals("restricted", readiness.getString("background"))
        assertEquals("granted", ok(web.call("requestNotifications")).getString("notifications"))
        ok(web.call("requestBackground"))
        // requestBackground asks the system for the battery exemption directly, while
        // openBackgroundSettings opens the general settings list.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen().action)
        ok(web.call("openBackgroundSettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextScreen().action)
    }

    @Test
    fun inputsListTheBuiltInMicrophoneAndPluggedInputs() {
        WebLayer.externalInput("usb:Rode Lavalier")
        WebLayer.externalInput("bluetooth:")
        start()
        val inputs = ok(web.call("inputs")).getJSONArray("inputs")
        // The built-in microphone comes first, then plugged inputs in the order added; a Bluetooth
        // input with an empty name gets the id suffix default.
        assertEquals(listOf("builtin", "usb:Rode Lavalier", "bluetooth:default"),
            (0 until inputs.length()).map { inputs.getJSONObject(it).getString("id") })
        assertEquals("Bluetooth-микрофон", inputs.getJSONObject(2).getString("name"))
        assertEquals(true, inputs.getJSONObject(2).getBoolean("bluetooth"))
    }

    @Test
    fun inputsNeedTheMicrophonePermission() {
        start()
        // Denying the permission after start makes inputs fail and makes status report the denial.
        web.deny += "microphone"
        assertEquals("Разрешите доступ к микрофону в настройках телефона", error(web.call("inputs")))
        assertEquals(true, ok(web.call("status")).getBoolean("microphoneDenied"))
    }
}
