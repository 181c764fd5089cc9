/*
 * Builds the BLE client, device scanner and product manager lazily, each on first read; the
 * scanner is handed the one shared client instance.
 */
package com.tallerel.eyelightssdk.open

import android.content.Context
import com.tallerel.eyelightssdk.internal.BluetoothDevices
import com.tallerel.eyelightssdk.internal.EyelightProduct
import com.polidea.rxandroidble2.RxBleClient

open class TalleRelSDK(context: Context) {

    private val bluetoothClient: RxBleClient by lazy { RxBleClient.create(context) }

    val devices: BluetoothDevicesIO by lazy { BluetoothDevices(bluetoothClient) }
    val product: EyelightProductIO by lazy { EyelightProduct(context) }
}
