/*
 * Lists the audio inputs the phone can record from and routes a Bluetooth input as the call-audio
 * device. list puts a built-in entry first even when AudioManager reports no built-in mic, then
 * adds each input whose type InputCatalog recognises. Ids are made unique against those already
 * listed. find rebuilds that list on every call. connect and release are paired around use of one
 * input: on Android 12 (S) and later they set and clear the communication device, and on older
 * versions they start and stop Bluetooth SCO.
 */
package io.zenreria.agent

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** The inputs this phone can record from, and routing to a Bluetooth one. */
object AgentInputs {
    /** The built-in microphone first, then each wired, USB or Bluetooth input that Android reports. */
    fun list(context: Context): List<AgentInput> {
        val devices = context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_INPUTS)
        // Added unconditionally, with a null device when no built-in mic is reported, so the list
        // is never empty and its first id is always "builtin".
        val inputs = mutableListOf(AgentInput(
            "builtin", "Микрофон телефона", "Встроенный микрофон",
            devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }, false,
        ))
        for (device in devices) {
            // kindOf gives null for the built-in mic type, so the built-in entry is never listed
            // twice.
            val kind = InputCatalog.kindOf(device.type) ?: continue
            // productName gives null for a blank name or one equal to the phone model, and the key
            // then uses "default".
            val product = InputCatalog.productName(device.productName?.toString(), Build.MODEL)
            // Passing the ids listed so far makes duplicates numbered, e.g. with "usb:Mic" and
            // "usb:Mic#2" present the next is "usb:Mic#3".
            inputs += AgentInput(
                InputCatalog.key(kind, product, inputs.map { it.id }),
                InputCatalog.name(kind, product),
                InputCatalog.detail(kind),
                device,
                kind == InputCatalog.Kind.BLUETOOTH,
                kind.name.lowercase(),
            )
        }
        return inputs
    }

    /**
     * Numbered ids follow the current enumeration order; null when no listed input has the id.
     */
    fun find(context: Context, id: String): AgentInput? = list(context).firstOrNull { it.id == id }

    /** Routes a Bluetooth input as the communication device; true when it came up (always for other inputs). */
    fun connect(context: Context, input: AgentInput): Boolean {
        val device = input.device
        if (!input.bluetooth || device == null) return true
        val manager = context.getSystemService(AudioManager::class.java)
        // Returns whatever setCommunicationDevice reports, so false when the route is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return manager.setCommunicationDevice(device)
        // startBluetoothSco connects asynchronously, so older versions report true without knowing
        // the link came up.
        @Suppress("DEPRECATION")
        manager.startBluetoothSco()
        @Suppress("DEPRECATION")
        manager.isBluetoothScoOn = true
        return true
    }

    fun release(context: Context, input: AgentInput) {
        if (!input.bluetooth) return
        val manager = context.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice()
            return
        }
        // Undoes connect in reverse order: routing off, then SCO stopped.
        @Suppress("DEPRECATION")
        manager.isBluetoothScoOn = false
        @Suppress("DEPRECATION")
        manager.stopBluetoothSco()
    }
}
