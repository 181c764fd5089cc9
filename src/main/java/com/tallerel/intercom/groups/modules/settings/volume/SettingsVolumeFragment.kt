/*
 * Shows a vertical slider that sets the stored volume level, and enables the slider only while the
 * shared connection reports itself connected. When the view is created, it starts following
 * connection-state changes, seeds the slider from the stored config, and writes every progress
 * change back to the config and persists it. The connection subscription is cleared when the view
 * is destroyed.
 */
package com.tallerel.intercom.groups.modules.settings.volume

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.VerticalSeekBar
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class SettingsVolumeFragment : Fragment() {

    companion object {
        fun instantiate(): SettingsVolumeFragment {
            return SettingsVolumeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_volume, container, false)
    }

    /** The app-wide connection state is followed only while this view lives. */
    private val subscriptions = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The emitted value itself is ignored. Each emission rereads isConnected, so the slider's
        // enabled state matches whatever that property reports at that moment.
        subscriptions.add(TallerelDevices.eyeRideConnection.connectionState.runOnIoObsOnMain().subscribe {
            requireView().findViewById<VerticalSeekBar>(R.id.progressLevel)?.apply {
                this.isEnabled = TallerelDevices.eyeRideConnection.isConnected
            }
        })

        // The stored level is applied before the listener is attached, so this first assignment
        // does not write the config back.
        requireView().findViewById<VerticalSeekBar>(R.id.progressLevel).progress =
            TallerelDevices.appConfig.volLevel
        requireView().findViewById<VerticalSeekBar>(R.id.progressLevel)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is not checked, so user drags and programmatic changes both save here.
                // A single drag across ten steps stores the config ten times.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    TallerelDevices.appConfig.volLevel = progress
                    TallerelDevices.storeConfig()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        // Clicks on the root view are consumed without further action
        view.clicks().subscribe()

    }

    /**
     * When the host is not an IntercomAppActivity, callers get an error Observable carrying
     * GenericDataException instead of a null result.
     */
    private fun checkPermissions(): Observable<Permission> {
        (activity as? IntercomAppActivity)?.let {
            return it.checkBackgroundPermission()
        }
        return Observable.error(GenericDataException())
    }

    override fun onDestroyView() {
        // Clearing before super stops the connection callback, which calls requireView() and would
        // throw once the view is gone.
        subscriptions.clear()
        super.onDestroyView()
    }
}
