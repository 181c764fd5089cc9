/*
 * Runs the Bluetooth settings pairing flows: scanning for one EyeRide or smart controller, having
 * the view approve an EyeRide connection, and toggling smart controller and Flic button
 * connections. searchDevices yields the first device not in ignoreList. approveConnect connects
 * it, or ignores it and starts a new EyeRide search. Each search pushes SCAN, DONE or FAILED into
 * the shared connection state and shows a toast.
 */
package com.tallerel.intercom.groups.modules.settings.bluetooth

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.tallerel.toolssdk.open.model.ProductType

import io.reactivex.Single

import java.util.Locale
import java.util.concurrent.TimeUnit

import timber.log.Timber

class SettingsBluetoothPresenter(private val view: SettingsBluetoothViewIO) {

    /**
     * Holds EyeRide devices the user declined during the current search round; it is emptied only
     * when a search succeeds or fails.
     */
    private var ignoreList = listOf<BluetoothDevice>()

    /**
     * Stops any running scan first, so only one scan feeds the result.
     */
    private fun searchDevices(type:ProductType): Single<BluetoothDevice> {
        // init with scan

        TallerelDevices.stopScan()

        ((view as? Fragment)?.activity as? IntercomAppActivity)?.let {
            // Emits the first scanned device not in ignoreList. If none arrives within 30 seconds,
            // it fails with a timeout. The scan is stopped on either outcome.
            return TallerelDevices.scanDevices(it, listOf(type))
                    .doOnEach { Timber.d(it.value?.name ?: "no name")}
                    .filter { ! ignoreList.contains(it) }
                    .timeout(30, TimeUnit.SECONDS)
                    .take(1)
                    .singleOrError()
                    .doOnEvent { _, _ -> TallerelDevices.stopScan()}
        }
        // Fails when the view is not a Fragment attached to an IntercomAppActivity.
        return Single.error(GenericDataException())
    }

    private fun approveConnect(device: BluetoothDevice): Single<Boolean> {
        // Emits true after the connection succeeds, or false after a decline.
        return view.approveConnect(R.string.connect_device, device.name.uppercase(Locale.getDefault()))
                .flatMap{ connect ->
                    if (connect) {
                        TallerelDevices.connect(device)
                                .runOnIoObsOnMain()
                                .flatMap { Single.just(connect) }
                    } else {
                        // declined device is skipped on the next scan
                        ignoreList = ignoreList + device
                        // A decline restarts the EyeRide search with this device filtered out,
                        // even when called for another product type.
                        searchEyeRide()
                        Single.just(connect)
                    }
                }
    }

    /**
     * ################################################
     *  EyeRide
     */


    fun searchEyeRide() {
        // A decline filters the false result out, so neither callback runs and the state stays
        // SCAN while the restarted search runs.
        TallerelDevices.eyeRideConnection.connectionState.onNext(DeviceConnectionState.SCAN)
        searchDevices(ProductType.EYERIDE)
                .runOnIoObsOnMain()
                .flatMap { approveConnect(it) }
                .filter{ it }
                .subscribe({
                    ignoreList = listOf()
                    TallerelDevices.eyeRideConnection.connectionState.onNext(DeviceConnectionState.DONE)
                    ((view as? Fragment)?.activity as? AppCompatActivity)?.let { ToastInfo.Success((view as Fragment).resources.getString(R.string.connect_eyeride_success)).show(it)}
                }, {
                    // A timeout or a missing activity ends the round: the ignore list is reset and
                    // the state becomes FAILED.
                    ignoreList = listOf()
                    TallerelDevices.eyeRideConnection.connectionState.onNext(DeviceConnectionState.FAILED)
                    ((view as? Fragment)?.activity as? AppCompatActivity)?.let { ToastInfo.Error((view as Fragment).resources.getString(R.string.connect_eyeride_failed)).show(it)}
                })
    }

    fun disconnectEyeRide() {
        // Stops any scan from a pending search before dropping the connection.
        TallerelDevices.stopScan()
        TallerelDevices.eyeRideConnection.disconnect(true)
    }


    /**
     * ################################################
     *  SmartControll
     */

    private fun searchSmartControl() {
        // init with scan
        TallerelDevices.smartControlConnection.connectionState.onNext(DeviceConnectionState.SCAN)
        // Connects to the first found controller without asking the view for approval.
        searchDevices(ProductType.SMARTCONTROLLER)
                .flatMap { device -> TallerelDevices.connect(device) }
                .runOnIoObsOnMain()
                .subscribe({
                    TallerelDevices.smartControlConnection.connectionState.onNext(DeviceConnectionState.DONE)
                    ((view as? Fragment)?.activity as? AppCompatActivity)?.let { ToastInfo.Success((view as Fragment).resources.getString(R.string.connect_smart_controll_success)).show(it) }
                }, {
                    TallerelDevices.smartControlConnection.connectionState.onNext(DeviceConnectionState.FAILED)
                    ((view as? Fragment)?.activity as? AppCompatActivity)?.let { ToastInfo.Error((view as Fragment).resources.getString(R.string.connect_eyeride_failed)).show(it) }
                })
    }

    /**
     * ################################################
     *  all devices
     */

    fun connectButton(type: ProductType) {
        when(type) {
            ProductType.SMARTCONTROLLER -> {
                // Searches when no connection exists and disconnects otherwise, so each press
                // toggles.
                if (TallerelDevices.smartControlConnection.deviceConnection == null) {
                    searchSmartControl()
                } else {
                    TallerelDevices.smartControlConnection.disconnect(true)
                }
            }

            // UNKNOWN stands for the Flic button, which is toggled the same way. EYERIDE and any
            // other type do nothing here.
            ProductType.UNKNOWN -> {
                if (FlicConnectionManager.flicButton == null) {
                    FlicConnectionManager.connectFlick()
                } else {
                    FlicConnectionManager.disconnectFlick()
                }
            }
            else -> { }
        }
    }


}
