/*
 * Holds the app settings as a JSON object whose properties are read once at construction, each
 * falling back to a default when its key is missing or has the wrong type. Changing a property
 * does not touch the JSON until encoded is read, which writes every property back into this object
 * and returns it as indented text. decode parses new text into a fresh instance.
 */
package com.tallerel.intercom.common.model

import com.tallerel.toolssdk.open.model.ConfigBuildable
import org.json.JSONException
import org.json.JSONObject

class ApplicationConfig(json: String) : JSONObject(json), ConfigBuildable {

    companion object {
        const val keyName = "ApplicationConfig"
        /**
         * Built from "{}", so every property holds its fallback value.
         */
        val defaultConfig = ApplicationConfig()
    }

    var hudBrightness: Int = try {
        getInt("hudBrightness")
    } catch (e: Exception) {
        5
    }

    var volLevel: Int = try {
        getInt("volLevel")
    } catch (e: Exception) {
        15
    }

    var ledColor: ByteArray = byteArrayOf(
        try {
            // Channels are kept as signed bytes: encoded writes 0xAE as -82, and toByte reads
            // -82 back as 0xAE.
            getInt("ledColor_R").toByte()
        } catch (e: Exception) {
            0x00
        },
        try {
            getInt("ledColor_G").toByte()
        } catch (e: Exception) {
            0xAE.toByte()
        },
        try {
            getInt("ledColor_B").toByte()
        } catch (e: Exception) {
            0xEF.toByte()
        })

    var isLedOFF: Boolean = try {
        getBoolean("isLedOFF")
    } catch (e: Exception) {
        false
    }

    constructor() : this("{}")

    /**
     * Each read overwrites the keys in this object, so a later toString also shows the saved
     * values.
     */
    override val encoded: String get() {
        return put("hudBrightness", hudBrightness)
            .put("volLevel", volLevel)
            .put("ledColor_R", ledColor[0].toInt())
            .put("ledColor_G", ledColor[1].toInt())
            .put("ledColor_B", ledColor[2].toInt())
            .put("isLedOFF", isLedOFF)
            .put("isAdaptiveVol", isAdaptiveVol)
            .put("isAdaptiveBrightness", isAdaptiveBrightness)
            .toString(2)
    }

    /**
     * optBoolean yields false for a missing key, which is the same default that isLedOFF falls
     * back to.
     */
    var isAdaptiveVol: Boolean = optBoolean("isAdaptiveVol")

    var isAdaptiveBrightness: Boolean = optBoolean("isAdaptiveBrightness")

    override fun decode(json: String): ConfigBuildable {
        return try {
            ApplicationConfig(json)
        } catch (e: JSONException) {
            // Malformed text returns the one shared defaultConfig instance, not a new object.
            defaultConfig
        }
    }
}
