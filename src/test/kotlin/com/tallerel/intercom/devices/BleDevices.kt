/*
 * Fakes BLE devices for Robolectric tests through the shadows of the default adapter. add makes a
 * device that the LE scanner reports and hooks its connection attempts, so serve can build a GATT
 * server when the app connects. serve wraps the app's GATT callback so that every characteristic
 * write is logged per address before the app hears of it. written, notify, drop and isConnected
 * then let a test read or steer that link. The gatts and writes maps are shared between the test
 * thread and the GATT callbacks.
 */
package com.tallerel.intercom.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.tallerel.eyelightssdk.internal.common.Constants
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID

/**
 * Plays BLE devices with Robolectric's shadows: each one is a scan result of the LE scanner and, once the app
 * connects, a GATT server with every characteristic of [Constants] that records the bytes written to it and
 * sends notifications.
 */
class BleDevices {
    /**
     * Bluetooth is switched on from the start; a test can switch it off again through this
     * adapter's shadow.
     */
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    /**
     * Holds the GATT object each address was last served on, which notify, drop and isConnected
     * look up; an address that never connected has no entry.
     */
    private val gatts = Collections.synchronizedMap(mutableMapOf<String, BluetoothGatt>())
    /**
     * Holds the (characteristic, bytes) log per address in write order. The synchronized map locks
     * single calls only, so iterating it or changing an inner list is also done inside
     * synchronized(writes).
     */
    private val writes = Collections.synchronizedMap(mutableMapOf<String, MutableList<Pair<UUID, ByteArray>>>())

    /** Makes a device named [name] at [address]; every scan finds it unless it only [advertise]s when told. */
    fun add(address: String, name: String, inEveryScan: Boolean = true): BluetoothDevice = adapter.getRemoteDevice(address).also { device ->
        shadowOf(device).setName(name)
        // Every connection attempt on this device goes to serve until drop replaces the
        // interceptor.
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(address, gatt) }
        if (inEveryScan) shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult(device))
    }

    /**
     * Holds the scan callbacks that advertise has already fed, so that each advertise call answers
     * a scan started after the previous one. It is only touched from the test thread.
     */
    private val scansServed = mutableSetOf<android.bluetooth.le.ScanCallback>()

    /** Once a new scan runs, the devices at [addresses] are found by it, in this order. */
    fun advertise(vararg addresses: String) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Blocks until the app has started a scan that has not been fed yet; results sent before
        // that would reach no new scan.
        com.tallerel.intercom.waitUntil { scanner.scanCallbacks.any { it !in scansServed } }
        val scans = scanner.scanCallbacks.filter { it !in scansServed }.also { scansServed += it }
        // Each new scan gets the addresses in the given order. For example, advertise(a, b) makes
        // every fresh scan see a and then b.
        for (address in addresses) scans.forEach { it.onScanResult(1, scanResult(adapter.getRemoteDevice(address))) }
    }

    /**
     * The advertising record is empty, and the signal strength and timestamp are fixed values.
     */
    private fun scanResult(device: BluetoothDevice) = ScanResult(device, ScanRecord.parseFromBytes(ByteArray(0)), -40, 0)

    /** The bytes written to [address] so far on [uuid], in order. */
    fun written(address: String, uuid: UUID = Constants.EYERIDE.uuid): List<List<Byte>> =
        synchronized(writes) { writes[address].orEmpty().filter { it.first == uuid }.map { it.second.toList() } }

    /**
     * An address with no log is left as it is.
     */
    fun clearWritten(address: String) = synchronized(writes) { writes[address]?.clear() }

    /**
     * This is false for an address that was never served, and otherwise follows the shadow's
     * state, which goes true once the connect posted by serve has run.
     */
    fun isConnected(address: String) = gatts[address]?.let { shadowOf(it).isConnected } ?: false

    /** The device at [address] goes out of range: its link drops, and each later connection attempt only calls [attempt]. */
    fun drop(address: String, attempt: () -> Unit) {
        // Later attempts only run attempt, so no new GATT is served and gatts keeps the dropped
        // one.
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { attempt() }
        // getValue throws if the device never connected.
        val gatt = gatts.getValue(address)
        // The app's callback is told that the link went down with a success status, as a device
        // leaving range would report it.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)
    }

    /** The device at [address] notifies [value] on the characteristic [uuid]. */
    fun notify(address: String, uuid: UUID, value: ByteArray) {
        val gatt = gatts.getValue(address)
        // The only service is the one serve built, so uuid must be one of Constants or no
        // characteristic is found.
        val characteristic = gatt.services.first().getCharacteristic(uuid)
        characteristic.value = value
        // gattCallback is the wrapper set in serve, so this reaches the app through it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    private fun serve(address: String, gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        // A single primary service carries one characteristic for every Constants entry.
        val service = BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        Constants.values().forEach {
            // Every characteristic can be written and can notify, whatever the real device offers.
            val characteristic = BluetoothGattCharacteristic(it.uuid, PROPERTY_WRITE or PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
            // Lets the shadow accept the app turning notifications on for this characteristic.
            shadow.allowCharacteristicNotification(characteristic)
        }
        shadow.addDiscoverableService(service)
        // The app's own callback is taken before it is replaced, so the wrapper can forward to it.
        val app = shadow.gattCallback
        // Only the callbacks overridden here reach the app; any others fall to
        // BluetoothGattCallback's empty defaults.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            @Deprecated("") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
            @Deprecated("") override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied, so the log does not share the array the characteristic
                // holds. It is logged before the app is told, so the write is visible by the time
                // the app goes on.
                synchronized(writes) { writes.getOrPut(address) { mutableListOf() }.add(c.uuid to c.value.copyOf()) }
                app.onCharacteristicWrite(g, c, status)
            }
        })
        // The GATT is stored before connecting, so the lookups work as soon as the link is up; a
        // reconnection replaces the entry.
        gatts[address] = gatt
        // the device answers the connection request once the app has handed its callback over
        Handler(Looper.getMainLooper()).post { gatt.connect() }
    }

    companion object {
        /**
         * Robolectric keeps one process for many tests while the app keeps its device state in process-wide
         * objects: start them as a freshly started process would, with the default config stored.
         */
        fun startFresh(context: android.content.Context) {
            // Clears the static configManager field by reflection, so the next
            // configurationManager call builds a new one.
            com.tallerel.toolssdk.open.TallerelTools::class.java.getDeclaredField("configManager")
                .apply { isAccessible = true }.set(null, null)
            // blockingGet waits until the default config is stored, before
            // TallerelDevices.initialize runs.
            com.tallerel.toolssdk.open.TallerelTools.configurationManager(context)
                .store(com.tallerel.intercom.common.model.ApplicationConfig(), "ApplicationConfig").blockingGet()
            com.tallerel.intercom.common.TallerelDevices.initialize(context)
        }

        /**
         * This is added to every characteristic as the CCC descriptor, with write permission.
         */
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
