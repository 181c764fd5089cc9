package com.tallerel.eyelightssdk.open

import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import io.reactivex.Observable

/**
 * Reached through TalleRelSDK.devices, which is built on first access.
 */
interface BluetoothDevicesIO {
    fun isBluetoothEnabled(): Boolean

    fun scanDevices(): Observable<BluetoothDevice>
    fun stopScan()
    fun boundedDevices(): List<BluetoothDevice>
}
