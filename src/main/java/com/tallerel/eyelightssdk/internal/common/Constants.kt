package com.tallerel.eyelightssdk.internal.common

import java.util.UUID

/**
 * GATT characteristics of the devices: the camera switch, the read (notify) and write
 * characteristics of the boxes, the EyeRide command characteristic and the five remote buttons.
 */
internal enum class Constants(val uuid: UUID) {
    SWITCHER(UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb")),
    READ(UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")),
    WRITE(UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb")),
    EYERIDE(UUID.fromString("0000b001-0000-1000-8000-00805f9b34fb")),
    EYERIDE_REMOTE_NEXT(UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb")),
    EYERIDE_REMOTE_PREV(UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb")),
    EYERIDE_REMOTE_PLAY_PAUSE(UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb")),
    EYERIDE_REMOTE_VOLUME_UP(UUID.fromString("0000c004-0000-1000-8000-00805f9b34fb")),
    EYERIDE_REMOTE_VOLUME_DOWN(UUID.fromString("0000c005-0000-1000-8000-00805f9b34fb"))
}
