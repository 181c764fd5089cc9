/*
 * Wraps a command as an org.json object whose "C" key names a JSONCommandType and whose optional
 * "P" key carries a parameter, and turns it into bytes to send. Commands come in as JSON text or
 * as a type plus notification bytes through the two decode functions, or are built directly with
 * the secondary constructor. The init block parses the type, and for GET_INFO also parses the
 * parameter. encode() then picks an output by type group: lower-cased JSON text, a fixed companion
 * frame, or a companion template patched with the parameter. All instances share the companion
 * frames, and the patched ones keep the last values written.
 */
package com.tallerel.eyelightssdk.open.model

import com.tallerel.eyelightssdk.internal.model.isAlexaCamCall
import com.tallerel.eyelightssdk.internal.model.isEyeRideCommands
import com.tallerel.eyelightssdk.internal.model.isEyeRideConfig

import java.util.Locale

import org.json.JSONObject

/**
 * TalleRel Command Class
 *
 * @param json JSON String Command
 */

data class JSONCommand( val json: String) : JSONObject( json ) {
    companion object {
        val cameraOn = byteArrayOf(0xc5.toByte(), 4, 49, 50, 51, 52, 53, 54, 55, 56, 0xaa.toByte())
        val cameraOff = byteArrayOf(0xc5.toByte(), 6, 49, 50, 51, 52, 53, 54, 55, 56, 0xaa.toByte())

        /**
         * encode() returns this companion array itself, not a copy, so a caller that writes into
         * the returned bytes changes what every later encode of the same command returns.
         */
        val erHUDOffOn = byteArrayOf(0xA5.toByte(), 0x5a, 0x04, 0x21, 0xde.toByte(), 0xaa.toByte() )

        val erEnter =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x28, 0xd7.toByte(), 0xaa.toByte())
        val erHome =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x29, 0xd6.toByte(), 0xaa.toByte())
        val erReturn =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2a, 0xd5.toByte(), 0xaa.toByte())
        val erUp =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2b, 0xd4.toByte(), 0xaa.toByte())
        val erDown =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2c, 0xd3.toByte(), 0xaa.toByte())
        val erLeft =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2d, 0xd2.toByte(), 0xaa.toByte())
        val erRight =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2e, 0xd1.toByte(), 0xaa.toByte())
        val erNavApp =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x2f, 0xd0.toByte(), 0xaa.toByte())
        val erSiri =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x30, 0xcf.toByte(), 0xaa.toByte())
        val erVolUp =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x23, 0xdc.toByte(), 0xaa.toByte())
        val erVolDown =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x24, 0xdb.toByte(), 0xaa.toByte())
        val erPlayPause =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x25, 0xda.toByte(), 0xaa.toByte())
        val erNextTrack =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x26, 0xd9.toByte(), 0xaa.toByte())
        val erPrevTrack =
                byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x27, 0xd8.toByte(), 0xaa.toByte())

        val erCallPickup = byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x31, 0xce.toByte(), 0xaa.toByte())
        val erCallDecline = byteArrayOf(0xa5.toByte(), 0x5a, 0x04, 0x32, 0xcd.toByte(), 0xaa.toByte())

        /* EyeRide Set Command */
        var erLedRGB = byteArrayOf(0xa5.toByte(), 0x5a, 0x06, 0xf4.toByte(), 0, 0, 0, 0xaa.toByte())
        /**
         * These templates are vars shared by all instances; encode() overwrites their parameter
         * bytes in place and returns the same array, so the bytes from one call are replaced by
         * the next call for that command.
         */
        var erLedRGB_red = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf1.toByte(), 0, 0, 0xaa.toByte(), 0xaa.toByte())
        var erLedRGB_green = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf2.toByte(), 0, 0, 0xaa.toByte(), 0xaa.toByte())
        var erLedRGB_blue = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf3.toByte(), 0, 0, 0xaa.toByte(), 0xaa.toByte())
        var erLedBrightness = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf5.toByte(), 0, 0, 0xaa.toByte())
        var erHUDBrightness = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf8.toByte(), 0, 0, 0xaa.toByte())
        var erVolume = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf9.toByte(), 0, 0, 0xaa.toByte())

        val erBattery = byteArrayOf(0xa5.toByte(), 0x5a, 0x05, 0xf9.toByte(), 0, 0, 0xaa.toByte())

        /**
         * Create JSONCommand object from JSON String Command
         *
         * @param json JSON String Command
         */
        fun decode( json: String): JSONCommand {
            // If decoding fails, the fallback below builds "{'C':'UNKNOWN_COMMAND'}" through the
            // secondary constructor, which parses in init, so the caller always gets an object and
            // never an exception.
            return try {
                // The whole text is upper-cased, values included, so the "C" and "P" keys match
                // and the command value lines up with the enum constant names. Text that is not
                // valid JSON, that has no "C" key or whose command is not known, becomes
                // UNKNOWN_COMMAND.
                JSONCommand( json.toUpperCase(Locale.ROOT))
            } catch (exception: Exception) {
                JSONCommand(JSONCommandType.UNKNOWN_COMMAND)
            }
        }

        /**
         * Create JSONCommand object from ByteArray Notification
         *
         * @param pair Notification
         */
        fun decode( pair: Pair<JSONCommandType, ByteArray> ): JSONCommand {
            // The first notification byte selects the flag: [0x01] gives false and [0x02] gives
            // true. An empty array throws IndexOutOfBoundsException, which this function does not
            // catch.
            val longPress = pair.second[0] != 0x01.toByte()
            // The Boolean becomes param, so a later encode that casts param to Int or ByteArray
            // would fail for these types.
            return JSONCommand( pair.first, longPress )
        }
    }

    /**
     * Command Type
     */
    var command: JSONCommandType
        private set

    /**
     * Command Parameter
     * It will be the following object, depending on the Command Type.
     *     * GET_INFO - JSONCommandInfo
     *     * ER_LED_RGB - ByteArray
     *     * Other EyeRide settings - Int
     */
    var param: Any? = null
        private set

    /**
     * Runs for every constructor, because the secondary constructor delegates here. A missing "C"
     * throws JSONException, and a name with no matching constant throws IllegalArgumentException
     * from valueOf. decode(String) catches both.
     */
    init {
        command = JSONCommandType.valueOf( getString("C") )

        if ( command == JSONCommandType.GET_INFO ) {
            // optString yields "" when "P" is absent, so param stays null and no parse is tried.
            if (optString("P").isNotEmpty()) {
                // A "P" value that JSONCommandInfo cannot parse leaves param null instead of
                // failing the whole command.
                param = try {
                    JSONCommandInfo( getString( "P" ) )
                } catch (exception: Exception) {
                    null
                }
            }
        }
    }

    /**
     * The single-quoted text is accepted by org.json. init then sets command from it, and the body
     * sets it again and replaces param. Because json holds only the type, data-class equals and
     * hashCode treat two instances with the same type but different arguments as equal.
     */
    constructor( command: JSONCommandType, argument: Any? = null ) : this( "{'C':'${command}'}" ) {
        this.command = command
        param = argument
    }

    /**
     * Return ByteArray
     */
    internal fun encode(): ByteArray {
        // The groups are tested in this order, so a type matched by more than one predicate takes
        // the first branch.
        return when {
                // The whole string is lower-cased, including the command name and param's
                // toString(). A null param is written as the literal null.
                command.isAlexaCamCall() -> {
                    "{\"C\":\"${command}\", \"p\":${param}}".toLowerCase(Locale.ROOT).toByteArray()
                }

                // Types in this group that have no frame listed here encode to an empty array.
                command.isEyeRideCommands() -> {
                    when( command ) {
                        JSONCommandType.ER_HUD_OFF_ON -> erHUDOffOn
                        JSONCommandType.ER_ENTER -> erEnter
                        JSONCommandType.ER_HOME -> erHome
                        JSONCommandType.ER_RETURN -> erReturn
                        JSONCommandType.ER_MENU_UP -> erUp
                        JSONCommandType.ER_MENU_DOWN -> erDown
                        JSONCommandType.ER_MENU_LEFT -> erLeft
                        JSONCommandType.ER_MENU_RIGHT -> erRight
                        JSONCommandType.ER_NAV_APP -> erNavApp
                        JSONCommandType.ER_SIRI -> erSiri
                        JSONCommandType.ER_PLAY_PAUSE -> erPlayPause
                        JSONCommandType.ER_NEXT_TRACK -> erNextTrack
                        JSONCommandType.ER_PREV_TRACK -> erPrevTrack
                        JSONCommandType.ER_VOLUME_UP -> erVolUp
                        JSONCommandType.ER_VOLUME_DOWN -> erVolDown
                        JSONCommandType.ER_CALL_PICKUP -> erCallPickup
                        JSONCommandType.ER_CALL_DECLINE -> erCallDecline
                        JSONCommandType.ER_BATTERY -> erBattery
                        else -> byteArrayOf()
                    }
                }

                command.isEyeRideConfig() -> {
                    when( command ) {
                        // param must be a ByteArray of at least three bytes. Bytes 0 to 2 are
                        // copied into positions 4 to 6; a different type or a shorter array
                        // throws.
                        JSONCommandType.ER_LED_RGB -> {
                            erLedRGB[4] = ((param as ByteArray)[0])
                            erLedRGB[5] = ((param as ByteArray)[1])
                            erLedRGB[6] = ((param as ByteArray)[2])
                            erLedRGB
                        }
                        // param must be an Int. Byte 4 gets its low 8 bits and byte 5 gets their
                        // bitwise complement. For example, 200 gives 0xC8 and then 0x37. A value
                        // above 255 keeps only its low byte, so 300 gives 0x2C and 0xD3.
                        JSONCommandType.ER_LED_RGB_RED -> {
                            erLedRGB_red[4] = (param as Int).toByte()
                            erLedRGB_red[5] = ((param as Int).inv()).toByte()
                            erLedRGB_red
                        }
                        JSONCommandType.ER_LED_RGB_GREEN -> {
                            erLedRGB_green[4] = (param as Int).toByte()
                            erLedRGB_green[5] = ((param as Int).inv()).toByte()
                            erLedRGB_green
                        }
                        JSONCommandType.ER_LED_RGB_BLUE -> {
                            erLedRGB_blue[4] = (param as Int).toByte()
                            erLedRGB_blue[5] = ((param as Int).inv()).toByte()
                            erLedRGB_blue
                        }
                        // Same Int packing as the colour channels, written into the brightness
                        // template.
                        JSONCommandType.ER_LED_BRIGHTNESS -> {
                            erLedBrightness[4] = (param as Int).toByte()
                            erLedBrightness[5] = ((param as Int).inv()).toByte()
                            erLedBrightness
                        }
                        // Same low byte and complement scheme, written into the HUD brightness
                        // template.
                        JSONCommandType.ER_HUD_BRIGHTNESS -> {
                            erHUDBrightness[4] = (param as Int).toByte()
                            erHUDBrightness[5] = ((param as Int).inv()).toByte()
                            erHUDBrightness
                        }
                        // Same scheme for the volume template. A null param makes the Int cast
                        // throw.
                        JSONCommandType.ER_VOLUME -> {
                            erVolume[4] = (param as Int).toByte()
                            erVolume[5] = ((param as Int).inv()).toByte()
                            erVolume
                        }
                        else -> byteArrayOf()
                    }
                }
                else -> {
                    "{\"C\":\"${command}\"}".toLowerCase(Locale.ROOT).toByteArray()
                }
            }
    }
}
