package com.tallerel.intercom.common.model

/**
 * Colours of the EyeRide LED ring, as the R, G, B bytes sent to the device.
 */
enum class LEDRingColor(val color: ByteArray) {
    Orange(byteArrayOf(0xFF.toByte(), 0x80.toByte(), 0x00)),
    Blue(byteArrayOf(0x00, 0xAE.toByte(), 0xEF.toByte())),
    Yellow(byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0x00)),
    Red(byteArrayOf(0xFF.toByte(), 0x00, 0x00)),
    Green(byteArrayOf(0x00, 0xFF.toByte(), 0x00)),
    Purple(byteArrayOf(0xA0.toByte(), 0x00, 0xFF.toByte()))
}
