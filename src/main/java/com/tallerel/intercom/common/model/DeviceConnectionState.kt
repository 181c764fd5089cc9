/*
 * Connection states; DeviceConnection emits CONNECTING, DONE or FAILED but never SCAN.
 */
package com.tallerel.intercom.common.model

enum class DeviceConnectionState {
    SCAN, CONNECTING, DONE, FAILED
}
