/*
 * Sorts JSONCommandType values into three groups through when-based predicates: ALEXA, REAR_CAM
 * and CALL; the eye ride command buttons; and the eye ride config values. Each predicate returns
 * false for any type outside its list.
 */
package com.tallerel.eyelightssdk.internal.model

import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.eyelightssdk.open.model.JSONCommandType.*

fun JSONCommandType.isAlexaCamCall() = when(this) {
    ALEXA, REAR_CAM, CALL ->  true
    else -> false
}

fun JSONCommandType.isEyeRideCommands() = when(this) {
    ER_HUD_OFF_ON, ER_ENTER, ER_HOME, ER_RETURN, ER_MENU_UP, ER_MENU_DOWN, ER_MENU_LEFT, ER_MENU_RIGHT,
    ER_NAV_APP, ER_SIRI, ER_PLAY_PAUSE, ER_NEXT_TRACK, ER_PREV_TRACK,
    ER_VOLUME_UP, ER_VOLUME_DOWN, ER_CALL_PICKUP, ER_CALL_DECLINE, ER_BATTERY -> true
    else -> false
}

/**
 * The LED colour, brightness and volume settings count as config rather than as commands.
 */
fun JSONCommandType.isEyeRideConfig() = when(this) {
    ER_LED_RGB, ER_LED_RGB_RED, ER_LED_RGB_GREEN, ER_LED_RGB_BLUE,
    ER_LED_BRIGHTNESS, ER_HUD_BRIGHTNESS, ER_VOLUME -> true
    else -> false
}
