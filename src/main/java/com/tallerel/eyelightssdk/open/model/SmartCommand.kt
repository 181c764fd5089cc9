/*
 * Values carried by SmartControllerIO.command, covering volume, brightness, menu, music, calls,
 * voice, navigation and home.
 */
package com.tallerel.eyelightssdk.open.model

enum class SmartCommand {
    VOLUME_UP, VOLUME_DOWN,
    BRIGHTNESS_UP, BRIGHTNESS_DOWN,
    MENU_UP, MENU_DOWN, MENU_LEFT, MENU_RIGHT, MENU_ENTER, MENU_RETURN, MUSIC_PLAY_PAUSE, MUSIC_NEXT, MUSIC_PREV,
    CALL_PICKUP, CALL_DECLINE,
    VOICE_COMMAND,
    NAVIGATION_APP,
    HOME_MENU
}
