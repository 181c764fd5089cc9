/*
 * Lets the user pick the LED ring color from six image buttons and turn the ring off with a
 * switch, saving each choice to the shared app config as soon as it is made. The button-to-color
 * map is built lazily from the view on first use in onViewCreated, and then drives marking the
 * saved color, handling taps and toggling enabled state. A connection-state subscription, cleared
 * in onDestroyView, enables the buttons and the switch only while the device is connected.
 */
package com.tallerel.intercom.groups.modules.settings.ringColor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Switch

import androidx.fragment.app.Fragment

import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.model.LEDRingColor
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Arrays

class SettingsRingColorFragment : Fragment() {

    companion object {
        fun instantiate(): SettingsRingColorFragment {
            return SettingsRingColorFragment()
        }
    }

    /**
     * Each key is a button found in the inflated view and each value the color it selects; because
     * of requireView, this must not be read before onCreateView has returned a view.
     */
    private val ledButtons: Map<ImageButton, LEDRingColor> by lazy {
        mapOf(
            requireView().findViewById<ImageButton>(R.id.btnOrange) to LEDRingColor.Orange,
            requireView().findViewById<ImageButton>(R.id.btnBlue) to LEDRingColor.Blue,
            requireView().findViewById<ImageButton>(R.id.btnYellow) to LEDRingColor.Yellow,
            requireView().findViewById<ImageButton>(R.id.btnRed) to LEDRingColor.Red,
            requireView().findViewById<ImageButton>(R.id.btnGreen) to LEDRingColor.Green,
            requireView().findViewById<ImageButton>(R.id.btnPink) to LEDRingColor.Purple
        )
    }

    /** The app-wide connection state is followed only while this view lives. */
    private val subscriptions = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings_ring_color, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Align saved color
        ledButtons.filter { Arrays.equals(it.value.color, TallerelDevices.appConfig.ledColor) }.forEach { it.key.isSelected = true }

        // Manage selection
        ledButtons.map { entry ->
            entry.key.tap()
                .flatMap { Observable.just(entry.key) }
        }.forEach {
            // Each tap emits its own button, and the subscriber walks the whole map so that
            // exactly the tapped button ends up selected: tapping Blue after Orange deselects
            // Orange and selects Blue.
            it.subscribe(object : Consumer<ImageButton> {
                override fun accept(selected: ImageButton) {
                    ledButtons.forEach { entry ->
                        entry.key.isSelected = (entry.key == selected)
                        if (entry.key.isSelected) {
                            // Only the newly selected entry reaches here, so each tap stores the
                            // config once, with that entry's color array.
                            TallerelDevices.appConfig.ledColor = entry.value.color
                            TallerelDevices.storeConfig()
                        }
                    }
                }
            })
        }

        // Switch off, showing the saved setting
        requireView().findViewById<Switch>(R.id.switchSwitchOffRing).isChecked = TallerelDevices.appConfig.isLedOFF
        requireView().findViewById<Switch>(R.id.switchSwitchOffRing)
            .tap()
            .subscribe {
                // Read after the tap, so the switch already shows its new checked state; if the
                // switch cannot be found, the stored value is kept and saved again.
                TallerelDevices.appConfig.isLedOFF =
                    this.view!!.findViewById<Switch>(R.id.switchSwitchOffRing)?.isChecked
                        ?: TallerelDevices.appConfig.isLedOFF
                TallerelDevices.storeConfig()
            }

        // As with the brightness slider, the emitted value is ignored and isConnected is read
        // afresh on every emission.
        subscriptions.add(TallerelDevices.eyeRideConnection.connectionState
            .runOnIoObsOnMain()
            .subscribe { _ ->
                ledButtons.forEach { entry ->
                    entry.key.isEnabled = TallerelDevices.eyeRideConnection.isConnected
                }

                this@SettingsRingColorFragment.view!!.findViewById<Switch>(R.id.switchSwitchOffRing)?.apply {
                    isEnabled = TallerelDevices.eyeRideConnection.isConnected
                }
            })

        // Consume clicks on the root view
        view.clicks()
            .subscribe()
    }

    override fun onDestroyView() {
        // Disposes the connection subscription while keeping the container usable for the next
        // view.
        subscriptions.clear()
        super.onDestroyView()
    }
}
