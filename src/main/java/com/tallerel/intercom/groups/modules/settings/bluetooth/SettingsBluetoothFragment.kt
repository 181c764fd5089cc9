/*
 * Shows three buttons for connecting an EyeRide device, a remote button (smart control or Flic)
 * and the system Bluetooth settings. Each connect click passes a Bluetooth permission check and a
 * Bluetooth-on check. It then either hands off to the presenter, disconnects directly or opens a
 * selection dialog. Separate streams of device connection state drive each button's text,
 * selection and enabled flags. The two state subscriptions are held in a composite that is cleared
 * when the view is destroyed.
 */
package com.tallerel.intercom.groups.modules.settings.bluetooth

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.dialog.ButtonsSelectionDialog
import com.tallerel.intercom.common.uiItems.dialog.ConfirmationDialog
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import com.tbruyelle.rxpermissions2.Permission

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/**
 * Bluetooth settings
 *
 */
class SettingsBluetoothFragment: Fragment(), SettingsBluetoothViewIO {

    /**
     * Built on first use, so the presenter exists only once a click needs it.
     */
    private val presenter: SettingsBluetoothPresenter by lazy { SettingsBluetoothPresenter(this) }

    /** The app-wide device state streams are followed only while this view lives. */
    private val subscriptions = CompositeDisposable()

    /**
     * Inflates without attaching, since the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_settings_bluetooth, container, false)

    /******************************************************************************************************************
     *  Methods start
     ******************************************************************************************************************/

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.connectEyeRide)
                .clicks()
                .filter {
                    // Ignores clicks while a connection attempt is under way, so only a settled
                    // DONE or FAILED state lets a click start a search or a disconnect.
                    TallerelDevices.eyeRideConnection.connectionState.value == DeviceConnectionState.DONE ||
                            TallerelDevices.eyeRideConnection.connectionState.value == DeviceConnectionState.FAILED
                }
                .flatMap { checkPermissions() }
                .subscribe({ permissions ->
                    when {
                        // Order matters: a denied permission is reported before Bluetooth being
                        // off, and only then does an existing connection choose between searching
                        // and disconnecting.
                        !permissions.granted -> showError(R.string.connect_eyeride_failed)

                        !TallerelDevices.tallerelSDK.devices.isBluetoothEnabled() -> showError(R.string.bluetooth_switched_off)
                        TallerelDevices.eyeRideConnection.deviceConnection == null -> presenter.searchEyeRide()

                        else -> presenter.disconnectEyeRide()
                    }
                }, { showError(R.string.connect_eyeride_failed)})

        // Whether the device is connected is read fresh on each state change, so a FAILED state
        // with a live connection still leaves the button in progress.
        subscriptions.add(TallerelDevices.eyeRideConnection.connectionState.runOnIoObsOnMain()
                .subscribe({ this.updateButtonState(requireView().findViewById(R.id.connectEyeRide), it, TallerelDevices.eyeRideConnection.deviceConnection == null) }, {}))

        requireView().findViewById<Button>(R.id.connectRemoteBtn)
                .clicks()
                .flatMap { checkPermissions() }
                .flatMap { permission ->
                    when {
                        // Errors are shown here as a side effect, and false is emitted so the
                        // filter below drops the click.
                        !permission.granted -> {
                            showError(R.string.connect_eyeride_failed)
                            Observable.just(false)
                        }
                        !TallerelDevices.tallerelSDK.devices.isBluetoothEnabled() -> {
                            showError(R.string.bluetooth_switched_off)
                            Observable.just(false)
                        }
                        else -> Observable.just(true)
                    }
                }
                .filter { it }
                .subscribe({
                    when {
                        // An existing smart control connection is closed first, then a Flic
                        // button. Only when neither is present does the user pick a button to
                        // connect.
                        TallerelDevices.smartControlConnection.deviceConnection != null -> TallerelDevices.smartControlConnection.disconnect(true)
                        FlicConnectionManager.flicButton != null -> FlicConnectionManager.disconnectFlick()
                        else -> {
                            // The dialog's chosen result goes to the presenter; dismissing without
                            // a result emits nothing.
                            ButtonsSelectionDialog(requireContext())
                                    .apply { show() }
                                    .resultTouch
                                    .subscribe({ presenter.connectButton(it) }, {})
                        }
                    }
                }, { showError(R.string.connect_eyeride_failed)})

        // Both remote sources feed one button, so each emitted state is matched against the
        // current value of each source to decide which device it describes.
        subscriptions.add(Observable.merge(TallerelDevices.smartControlConnection.connectionState, FlicConnectionManager.flicStatus).runOnIoObsOnMain()
                .subscribe({ state ->
                    val disabled = when {
                        // If the state equals both sources' current values, this first branch wins
                        // and the Flic button decides the flag.
                        FlicConnectionManager.flicStatus.value == state && TallerelDevices.smartControlConnection.deviceConnection == null -> {
                            FlicConnectionManager.flicButton == null
                        }
                        TallerelDevices.smartControlConnection.connectionState.value == state && FlicConnectionManager.flicButton == null -> {
                            TallerelDevices.smartControlConnection.deviceConnection == null
                        }
                        // With neither device connected, the button is treated as not connected
                        // whatever stream the state came from.
                        TallerelDevices.smartControlConnection.deviceConnection == null && FlicConnectionManager.flicButton == null -> true
                        else -> { return@subscribe }
                    }
                    // The else branch above skips this update. For example, when smart control is
                    // connected and Flic emits a state other than smart control's, the button
                    // keeps its smart control display.
                    this.updateButtonState(requireView().findViewById(R.id.connectRemoteBtn), state, disabled)
                }, {}))

        // Opens the system Bluetooth settings only after the confirmation dialog returns true.
        requireView().findViewById<Button>(R.id.connectBluetooth)
                .clicks()
                .flatMap { this.approveConnect(R.string.connect_bluetooth, resources.getString(R.string.connect_bluetooth_info)).toObservable() }
                .filter { it }
                .subscribe({ startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) })

        // Giving the root view a click listener makes it clickable, so taps on empty areas are
        // consumed here rather than reaching views beneath.
        view
                .clicks()
                .subscribe()
    }

    /******************************************************************************************************************
     *  Update UI
     ******************************************************************************************************************/

    private fun updateButtonState(button: Button?, state: DeviceConnectionState, isNotConnected: Boolean) {

        // DONE wins over the connection flag. For example, DONE with no connection object still
        // shows an enabled disconnect button.
        if (state == DeviceConnectionState.DONE) {
            button?.isSelected = true
            button?.isEnabled = true
            button?.setText(R.string.disconnect_button)
        } else if (state == DeviceConnectionState.FAILED && isNotConnected) {
            button?.isSelected = false
            button?.isEnabled = true
            button?.setText(R.string.connect_button)
        } else {
            button?.isSelected = false
            button?.isEnabled = false
            button?.setText(R.string.in_progress_button)
        }
    }

    /******************************************************************************************************************
     *  Utils
     ******************************************************************************************************************/

    private fun checkPermissions(): Observable<Permission> =
            (activity as? IntercomAppActivity)
                    ?.checkBluetoothPermissions()
                    ?: Observable.error(GenericDataException())

    /**
     * Does nothing when the host is not an IntercomAppActivity, which is also the case in which
     * checkPermissions fails with GenericDataException.
     */
    private fun showError(@StringRes err: Int) {
        val activity = activity as? IntercomAppActivity ?: return

        val message = resources.getString(err)
        ToastInfo.Error(message).show(activity)
    }

    /**
     * With no context attached, returns false so callers skip the action instead of showing a
     * dialog.
     */
    override fun approveConnect(title: Int, info: String): Single<Boolean> {
        val context = context

        return if (context != null)
            ConfirmationDialog(context, resources.getString(title), info)
                    .apply { show() }
                    .successTouch
        else
            Single.just(false)
    }

    /******************************************************************************************************************
     *  Instantiate new objects and return them
     ******************************************************************************************************************/

    companion object {
        /**
         * Factory returning a new instance with no arguments.
         */
        fun instantiate(): SettingsBluetoothFragment = SettingsBluetoothFragment()
    }

    /**
     * Clearing before super stops state updates from calling requireView after the view is gone.
     */
    override fun onDestroyView() {
        subscriptions.clear()
        super.onDestroyView()
    }
}
