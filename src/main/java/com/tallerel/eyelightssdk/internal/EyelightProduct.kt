/*
 * Holds live Bluetooth connections to eyelight products and saves each connected product's address
 * and type in SecurePreferences so they can be read back later. connect opens a DeviceConnection
 * and waits up to 30 seconds for it to report CONNECTED. Only then does it add the connection to
 * the in-memory list and store its uppercased address and type string. disconnect closes a
 * connection, can erase the stored entries for its type, and drops it from the list. The restore
 * methods only read preferences and never fill the in-memory list.
 */
package com.tallerel.eyelightssdk.internal

import android.content.Context
import com.tallerel.eyelightssdk.internal.deviceConnection.DeviceConnection
import com.tallerel.eyelightssdk.open.DeviceConnectionIO
import com.tallerel.eyelightssdk.open.EyelightProductIO
import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.model.ProductType
import com.securepreferences.SecurePreferences
import io.reactivex.Single
import java.util.Locale
import java.util.concurrent.TimeUnit

class EyelightProduct(private val context: Context) : EyelightProductIO {

    //region Connections

    private val connected: MutableList<DeviceConnectionIO> by lazy { mutableListOf<DeviceConnectionIO>() }
    /**
     * The match is on the product type derived from each connection's deviceName, and the first
     * match wins, so a second connection of the same type is never returned; null means no match.
     */
    override fun getConnected(productType: ProductType): DeviceConnectionIO? =
        connected.firstOrNull { it.deviceName.getEyelightDevice() == productType }

    override fun connect(device: BluetoothDevice): Single<DeviceConnectionIO> {
        // The !! throws before any connect attempt when the device carries no BLE device.
        val deviceConnection = DeviceConnection(context, device.bleDevice!!)
        deviceConnection.connect()

        // Intermediate states are dropped by the filter, the timeout fails the Single if CONNECTED
        // is not seen within 30 seconds, and take(1) with singleOrError turns the first CONNECTED
        // into the success value.
        return deviceConnection.connectionState
            .runOnIoObsOnIo()
            .filter { it == ConnectionState.CONNECTED }
            .timeout(30, TimeUnit.SECONDS)
            .take(1)
            .singleOrError()
            // A connection that never comes up is closed, not left open with no owner.
            .doOnError { deviceConnection.disconnect() }
            .flatMap{
                // The list and preferences change only after success, so a failed or timed-out
                // attempt leaves both untouched; the store result is ignored.
                connected.add(deviceConnection)
                storeConnectionInfo(device.type, device.address)
                Single.just(deviceConnection)
            }
    }

    /**
     * The cast throws ClassCastException for any other DeviceConnectionIO implementation.
     */
    override fun disconnect(deviceConnection: DeviceConnectionIO, forgetDevice: Boolean) {
            (deviceConnection as DeviceConnection).disconnect()
            if (forgetDevice) {
                // Entries are erased by the type taken from deviceName, not by address, so
                // whatever address is stored for that type is removed.
                removeStoredConnectionInfo(deviceConnection.deviceName.getEyelightDevice())
            }
            if (connected.contains(deviceConnection)) {
                connected.remove(deviceConnection)
            }
    }

    //endregion
    //region Restore connections

    override fun restoreConnected(): List<String> {
        // The result follows the fixed key order BBB, BJB, WiFi, EyeRide, SmartController, not
        // connection order. The "" default plus the filter drops missing entries. Unlike
        // restoreConnectedTypes, an address is listed even if its type entry is missing.
        val connection: MutableList<String> = mutableListOf()
        connection.addAll(listOfNotNull(
                securePrefs.getString(connectedBBBPref, ""),
                securePrefs.getString(connectedBJBPref, ""),
                securePrefs.getString(connectedWiFiPref, ""),
                securePrefs.getString(connectedEyeRidePref, ""),
                securePrefs.getString(connectedSmartControllerPref, "")
        ).filter { it.isNotEmpty() })
        return connection
    }

    /**
     * A type is returned only when both its saved type string and its saved address are non-empty.
     * The type strings are the ProductType names that storeConnectionInfo saves.
     */
    override fun restoreConnectedTypes(): List<ProductType> =
            listOfNotNull(
                    securePrefs.getString(connectedTypeBBB, ""),
                    securePrefs.getString(connectedTypeBJB, ""),
                    securePrefs.getString(connectedTypeWiFi, ""),
                    securePrefs.getString(connectedTypeEyeRide, ""),
                    securePrefs.getString(connectedTypeSmartController, "")
            ).filter { it.isNotEmpty() }
                    .map { ProductType.valueOf(it) }
                    .filter { type ->
                        when (type) {
                            // The safe call and the trailing ?: false treat a null read as not
                            // stored. A saved type string that is not a ProductType name makes
                            // valueOf in the map above throw IllegalArgumentException.
                            ProductType.BBB -> securePrefs.getString(connectedBBBPref, "")?.isNotEmpty()
                            ProductType.BJB -> securePrefs.getString(connectedBJBPref, "")?.isNotEmpty()
                            ProductType.WiFi -> securePrefs.getString(connectedWiFiPref, "")?.isNotEmpty()
                            ProductType.EYERIDE -> securePrefs.getString(connectedEyeRidePref, "")?.isNotEmpty()
                            ProductType.SMARTCONTROLLER -> securePrefs.getString(connectedSmartControllerPref, "")?.isNotEmpty()
                            else -> false
                        } ?: false
                    }

    override fun restoreConnectedWithTypes(): List<Pair<ProductType, String>> {
        // Each address is read again after restoreConnectedTypes has checked it, so a value
        // removed between the two reads comes back as "" through the ?: fallback.
        return restoreConnectedTypes().map {
            Pair(it, when (it) {
                ProductType.BBB -> securePrefs.getString(connectedBBBPref, "")
                ProductType.BJB -> securePrefs.getString(connectedBJBPref, "")
                ProductType.WiFi -> securePrefs.getString(connectedWiFiPref, "")
                ProductType.EYERIDE -> securePrefs.getString(connectedEyeRidePref, "")
                ProductType.SMARTCONTROLLER -> securePrefs.getString(connectedSmartControllerPref, "")
                else -> null
            } ?: "")
        }
    }

    //endregion
    //region Storage

    private val securePrefs by lazy { SecurePreferences(context) }

    // Only the result of the type write is reported
    private fun storeConnectionInfo(type: ProductType, mac: String): Boolean =
            when (type) {
                ProductType.BBB -> {
                        // The address is uppercased with the default locale and committed before
                        // the type in a separate commit. If the address commit succeeds and the
                        // type commit fails, restoreConnected still lists the address while
                        // restoreConnectedTypes skips it.
                        securePrefs.edit().putString(connectedBBBPref, mac.toUpperCase(Locale.getDefault())).commit()
                        securePrefs.edit().putString(connectedTypeBBB, type.toString()).commit()
                }
                ProductType.BJB -> {
                        securePrefs.edit().putString(connectedBJBPref, mac.toUpperCase(Locale.getDefault())).commit()
                        securePrefs.edit().putString(connectedTypeBJB, type.toString()).commit()
                }
                ProductType.WiFi -> {
                        securePrefs.edit().putString(connectedWiFiPref, mac.toUpperCase(Locale.getDefault())).commit()
                        securePrefs.edit().putString(connectedTypeWiFi, type.toString()).commit()
                }
                ProductType.EYERIDE -> {
                        securePrefs.edit().putString(connectedEyeRidePref, mac.toUpperCase(Locale.getDefault())).commit()
                        securePrefs.edit().putString(connectedTypeEyeRide, type.toString()).commit()
                }
                ProductType.SMARTCONTROLLER -> {
                        securePrefs.edit().putString(connectedSmartControllerPref, mac.toUpperCase(Locale.getDefault())).commit()
                        securePrefs.edit().putString(connectedTypeSmartController, type.toString()).commit()
                }
                // Nothing is stored for UNKNOWN, yet connect still adds such a connection to the
                // in-memory list.
                ProductType.UNKNOWN -> false
            }

    // Only the result of the type removal is reported
    private fun removeStoredConnectionInfo(type: ProductType): Boolean =
            when (type) {
                ProductType.BBB -> {
                        // Address and type are removed in two commits. If only the first one takes
                        // effect, the leftover type entry is filtered out by restoreConnectedTypes
                        // because its address is empty.
                        securePrefs.edit().remove(connectedBBBPref).commit()
                                securePrefs.edit().remove(connectedTypeBBB).commit()
                }
                ProductType.BJB -> {
                        securePrefs.edit().remove(connectedBJBPref).commit()
                                securePrefs.edit().remove(connectedTypeBJB).commit()
                }
                ProductType.WiFi -> {
                        securePrefs.edit().remove(connectedWiFiPref).commit()
                                securePrefs.edit().remove(connectedTypeWiFi).commit()
                }
                ProductType.EYERIDE -> {
                        securePrefs.edit().remove(connectedEyeRidePref).commit()
                                securePrefs.edit().remove(connectedTypeEyeRide).commit()
                }
                ProductType.SMARTCONTROLLER -> {
                        securePrefs.edit().remove(connectedSmartControllerPref).commit()
                                securePrefs.edit().remove(connectedTypeSmartController).commit()
                }
                ProductType.UNKNOWN -> false
            }

    /**
     * Values already saved stay under these exact key strings, so renaming a key leaves earlier
     * saved entries unread.
     */
    private companion object {
        const val connectedBBBPref = "connectedBBB"
        const val connectedBJBPref = "connectedBJB"
        const val connectedWiFiPref = "connectedWiFi"
        const val connectedEyeRidePref = "connectedEyeRide"
        const val connectedTypeBBB = "connectedTypeBBB"
        const val connectedTypeBJB = "connectedTypeBJB"
        const val connectedTypeWiFi = "connectedTypeWiFi"
        const val connectedTypeEyeRide = "connectedTypeEyeRide"
        const val connectedSmartControllerPref = "connectedSmartController"
        const val connectedTypeSmartController = "connectedTypeSmartController"
    }

    //endregion
}
