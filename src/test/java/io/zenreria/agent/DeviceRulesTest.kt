/*
 * Checks the pure rules behind device handling. InputCatalog classifies, names and keys inputs,
 * and AgentReadiness picks a maker's guide and its background-settings intents. AacEncoder's
 * header bytes and bit rates depend on the sample rate. No activity or API stub is involved; only
 * the Robolectric application context is used to build intents.
 */
package io.zenreria.agent

import android.content.Intent
import android.media.AudioDeviceInfo
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @Test
    fun inputCatalogNamesAndKeysExternalInputs() {
        assertEquals(InputCatalog.Kind.WIRED, InputCatalog.kindOf(AudioDeviceInfo.TYPE_WIRED_HEADSET))
        assertEquals(InputCatalog.Kind.USB, InputCatalog.kindOf(AudioDeviceInfo.TYPE_USB_ACCESSORY))
        // The raw type code 26 is also classed as Bluetooth.
        assertEquals(InputCatalog.Kind.BLUETOOTH, InputCatalog.kindOf(26))
        // The built-in mic has no kind; AgentInputs.list adds it only as its fixed first entry.
        assertNull(InputCatalog.kindOf(AudioDeviceInfo.TYPE_BUILTIN_MIC))
        // The name is trimmed, and a blank one or the phone model (case ignored) gives null.
        assertEquals("Rode", InputCatalog.productName("  Rode ", "Pixel 8"))
        assertNull(InputCatalog.productName(" ", "Pixel 8"))
        assertNull(InputCatalog.productName("pixel 8", "Pixel 8"))
        // The first free number is used; a missing product keys as "default", and ids of another
        // kind don't count as taken.
        assertEquals("usb:Mic#3", InputCatalog.key(InputCatalog.Kind.USB, "Mic", listOf("usb:Mic", "usb:Mic#2")))
        assertEquals("wired:default", InputCatalog.key(InputCatalog.Kind.WIRED, null, listOf("usb:default")))
        assertEquals("Петличка или USB-микрофон", InputCatalog.name(InputCatalog.Kind.USB, null))
        assertEquals("По Bluetooth · качество звонка", InputCatalog.detail(InputCatalog.Kind.BLUETOOTH))
    }

    @Test
    fun vendorGuidesMatchTheMakerLoosely() {
        // Maker names are trimmed and matched case-insensitively, and some names share another
        // maker's guide.
        assertEquals("Xiaomi", AgentReadiness.vendor(" Xiaomi ").name)
        assertEquals(AgentReadiness.vendor("xiaomi"), AgentReadiness.vendor("POCO"))
        assertEquals("realme", AgentReadiness.vendor("Realme").name)
        assertEquals(AgentReadiness.vendor("oppo").screens, AgentReadiness.vendor("realme").screens)
        val google = AgentReadiness.vendor("google")
        assertEquals("Google", google.name)
        assertEquals(AgentReadiness.vendor("samsung").steps.first(), google.steps.single())
        // A blank maker gets a generic guide named "телефон".
        assertEquals("телефон", AgentReadiness.vendor("  ").name)
        val intents = AgentReadiness.backgroundSettingsIntents(RuntimeEnvironment.getApplication(), "huawei")
        // Two explicit screens in the maker's settings package come first, then the generic
        // battery-optimisation and app-details screens as fallbacks.
        assertEquals(listOf("com.huawei.systemmanager", "com.huawei.systemmanager", null, null), intents.map { it.component?.packageName })
        assertEquals(listOf(null, null, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
            intents.map(Intent::getAction))
    }

    @Test
    fun aacHeaderAndBitRateFollowTheSampleRate() {
        // Supported rates give fixed two-byte configs, and an unsupported rate throws.
        assertArrayEquals(byteArrayOf(0x14, 0x08), AacEncoder.audioSpecificConfig(16_000))
        assertArrayEquals(byteArrayOf(0x11, 0x88.toByte()), AacEncoder.audioSpecificConfig(48_000))
        assertThrows(IllegalArgumentException::class.java) { AacEncoder.audioSpecificConfig(12_345) }
        // 8 kHz gets 24 kbit/s, 16 kHz gets 32 kbit/s, and 4 kHz gets 16 kbit/s.
        assertEquals(24_000, AacEncoder.bitRate(8_000))
        assertEquals(32_000, AacEncoder.bitRate(16_000))
        assertEquals(16_000, AacEncoder.bitRate(4_000))
    }
}
