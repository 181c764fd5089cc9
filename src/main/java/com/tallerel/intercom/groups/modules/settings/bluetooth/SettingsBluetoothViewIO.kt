/*
 * Lets the presenter ask the user to confirm connecting a device.
 */
package com.tallerel.intercom.groups.modules.settings.bluetooth

import io.reactivex.Single

interface SettingsBluetoothViewIO {
    fun approveConnect(title: Int, info: String): Single<Boolean>
}
