package io.zenreria.agent

import android.media.AudioDeviceInfo

/**
 * Каталог внешних входов. `AudioDeviceInfo.getType()` не различает
 * конкретную модель за одним типом, поэтому ключ строится по паре
 * «вид устройства + название от Android».
 */
object InputCatalog {

    enum class Kind { WIRED, USB, BLUETOOTH }

    fun kindOf(type: Int): Kind? = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> Kind.WIRED
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> Kind.USB
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> Kind.BLUETOOTH
        else -> null
    }

    /** Trim, отбрасывание пустых строк, отсев дефолтного названия модели. */
    fun productName(raw: String?, model: String): String? {
        // Null, empty or whitespace-only names count as absent, so the generic name is shown
        // instead.
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A name equal to the model, ignoring case, is treated as no product name.
        return trimmed.takeUnless { it.equals(model, ignoreCase = true) }
    }

    /** Устойчивый ключ устройства: `вид:название`. Повтор — со счётчиком. */
    fun key(kind: Kind, product: String?, taken: Collection<String>): String {
        // A null product gives a key like "wired:default", so each kind has one generic key.
        val base = "${kind.name.lowercase()}:${product ?: "default"}"
        if (base !in taken) return base
        // Duplicate keys get a counter starting at 2. If "usb:Mic" and "usb:Mic#2" are taken, this
        // returns "usb:Mic#3".
        return generateSequence(2) { it + 1 }.map { "$base#$it" }.first { it !in taken }
    }

    /** Название для показа: имя продукта или общее название по виду. */
    fun name(kind: Kind, product: String?): String = product ?: when (kind) {
        Kind.WIRED -> "Проводной микрофон"
        Kind.USB -> "Петличка или USB-микрофон"
        Kind.BLUETOOTH -> "Bluetooth-микрофон"
    }

    fun detail(kind: Kind): String = when (kind) {
        Kind.WIRED -> "В разъёме для наушников · петличка или гарнитура"
        Kind.USB -> "По USB · полное качество"
        Kind.BLUETOOTH -> "По Bluetooth · качество звонка"
    }
}
