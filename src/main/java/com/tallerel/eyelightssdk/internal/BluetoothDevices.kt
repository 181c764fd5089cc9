/*
 * Scans for Bluetooth LE devices whose names pass isEyelightDevice and republishes them as
 * BluetoothDevice values through one Observable. scanDevices stores the subscriber's emitter in a
 * shared field and starts an RxBleClient scan, kept in bleScanner, whose results, errors and
 * completion go to whichever emitter is current. Each new subscription or restart disposes the
 * previous scan first, and stopScan completes the emitter and disposes the scan. Bonded devices
 * are filtered by the same name check without scanning.
 */
package com.tallerel.eyelightssdk.internal

import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.tallerel.eyelightssdk.open.BluetoothDevicesIO
import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.toolssdk.open.extensions.isEyelightDevice
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable

internal class BluetoothDevices(private val client: RxBleClient) : BluetoothDevicesIO {

    /**
     * With all-matches callbacks every advertisement is reported, so one device can be emitted
     * many times.
     */
    private val scanSettings: ScanSettings by lazy {
        ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
    }

    /**
     * An empty filter matches every device; the name check happens later in the Rx chain.
     */
    private val scanFilter: ScanFilter by lazy { ScanFilter.Builder().build() }

    private var bleScanner: Disposable? = null
    private var emitter: ObservableEmitter<BluetoothDevice>? = null

    private fun startScan() {
        bleScanner?.dispose()
        bleScanner = null

        bleScanner = client.scanBleDevices(scanSettings, scanFilter)
            .runOnIoObsOnIo()
            .filter { it: ScanResult -> it.bleDevice.name?.isEyelightDevice() ?: false }
            .subscribe({
                // Reads the emitter at delivery time, so results arriving after stopScan has
                // cleared it are dropped.
                this.emitter?.onNext(BluetoothDevice(it.bleDevice))
            }, { error ->
                Log.e("Devices scanner", error.localizedMessage ?: "")
                // Only this scan-failure reason toggles the adapter and retries; every other error
                // ends the subscriber's scan with it.
                if ((error as? BleScanException)?.reason == BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    // Runs on the thread that delivered the error and blocks it for about two
                    // seconds before scanning again.
                    reEnableScan()
                } else emitter?.tryOnError(error)
            }, {
                emitter?.onComplete()
            })
    }

    // Toggles the Bluetooth adapter off and on, then restarts the scan.
    private fun reEnableScan() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.disable()
        Thread.sleep(1000)
        adapter.enable()
        Thread.sleep(1000)

        startScan()
    }

    /**
     * A missing adapter counts as disabled.
     */
    override fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false

    /**
     * Devices with a null name are excluded.
     */
    override fun boundedDevices(): List<BluetoothDevice> =
        client.bondedDevices
            .filter { it.name?.isEyelightDevice() ?: false }
            .map { BluetoothDevice(it) }

    /**
     * A newer subscriber replaces the stored emitter without completing the earlier one, so only
     * the latest subscriber receives results.
     */
    override fun scanDevices(): Observable<BluetoothDevice> = Observable.create<BluetoothDevice> {
        this.emitter = it
        // Disposing the subscriber stops the scan, unless a later subscriber has taken it over.
        it.setCancellable { if (this.emitter === it) stopScan() }

        startScan()
    }.runOnIoObsOnIo()

    override fun stopScan() {
        emitter?.onComplete()
        emitter = null

        bleScanner?.dispose()
        bleScanner = null
    }
}
