/*
 * Declares how products are restored, looked up by ProductType, connected from a scanned
 * BluetoothDevice and disconnected, with a flag choosing whether the device is also forgotten.
 */
package com.tallerel.eyelightssdk.open

import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.toolssdk.open.model.ProductType
import io.reactivex.Single

interface EyelightProductIO {
    fun restoreConnected(): List<String>
    fun restoreConnectedTypes(): List<ProductType>
    fun restoreConnectedWithTypes(): List<Pair<ProductType, String>>
    fun getConnected(productType: ProductType): DeviceConnectionIO?
    fun connect(device: BluetoothDevice): Single<DeviceConnectionIO>

    fun disconnect(deviceConnection: DeviceConnectionIO, forgetDevice: Boolean)
}
