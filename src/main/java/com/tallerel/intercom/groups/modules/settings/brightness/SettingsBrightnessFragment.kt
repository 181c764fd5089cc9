/*
 * Shows a vertical slider for the stored HUD brightness and writes every change back to the shared
 * app config, saving it at once. While the view exists, each connection-state emission enables or
 * disables the slider according to whether the device is connected; that subscription is held in a
 * CompositeDisposable and cleared in onDestroyView. The stored value is applied before the change
 * listener is attached, so opening the screen does not itself trigger a save.
 */
package com.tallerel.intercom.groups.modules.settings.brightness

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.Fragment

import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.uiItems.VerticalSeekBar
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.CompositeDisposable

class SettingsBrightnessFragment : Fragment() {

    companion object {
        fun instantiate(): SettingsBrightnessFragment {
            return SettingsBrightnessFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings_brightness, container, false)
    }

    /** The app-wide connection state is followed only while this view lives. */
    private val subscriptions = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The emitted value is ignored; each emission only prompts a fresh read of isConnected,
        // which then decides whether the slider can be moved.
        subscriptions.add(TallerelDevices.eyeRideConnection.connectionState
            .runOnIoObsOnMain()
            .subscribe { _ ->
                this.view!!.findViewById<VerticalSeekBar>(R.id.progressLevel)?.apply {
                    isEnabled = TallerelDevices.eyeRideConnection.isConnected
                }
            })

        // Set brightness
        requireView().findViewById<VerticalSeekBar>(R.id.progressLevel).progress = TallerelDevices.appConfig.hudBrightness

        // Edit brightness
        requireView().findViewById<VerticalSeekBar>(R.id.progressLevel)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Fires for programmatic as well as user changes, since fromUser is not checked;
                // each step of a drag writes and stores the config.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    TallerelDevices.appConfig.hudBrightness = progress
                    TallerelDevices.storeConfig()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

        // Consume clicks on the root view
        view.clicks()
            .subscribe()
    }

    override fun onDestroyView() {
        // clear disposes the connection subscription but leaves the container usable when the view
        // is created again.
        subscriptions.clear()
        super.onDestroyView()
    }
}
