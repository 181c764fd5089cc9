/*
 * Wraps an RxBleDevice, copying its name and uppercased MAC address once at construction; a null
 * device yields empty strings for both.
 */
package com.tallerel.eyelightssdk.open.model

import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.model.ProductType
import com.polidea.rxandroidble2.RxBleDevice
import java.util.Locale

data class BluetoothDevice(internal var bleDevice: RxBleDevice?) {
    val name: String = bleDevice?.name ?: ""
    val address: String = bleDevice?.macAddress?.toUpperCase(Locale.getDefault()) ?: ""

    /**
     * Derived from name once, on first access.
     */
    val type: ProductType by lazy {
        name.getEyelightDevice()
    }
}
