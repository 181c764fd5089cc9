/*
 * Shows a settings panel with four tab buttons, each of which swaps a child fragment into
 * settingsFragmentContainer. Button taps are merged into one stream. Its handler checks the
 * EyeRide connection, highlights the chosen button and its backing image, and pushes a
 * SettingsViewState into viewState. A second subscription on viewState calls updateUI, which
 * reuses a child fragment tagged with the state's name or creates a new one. Tapping the panel
 * outside the container emits false on onResult.
 */
package com.tallerel.intercom.groups.modules.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.groups.modules.GroupsFragmentIO
import com.tallerel.intercom.groups.modules.settings.bluetooth.SettingsBluetoothFragment
import com.tallerel.intercom.groups.modules.settings.brightness.SettingsBrightnessFragment
import com.tallerel.intercom.groups.modules.settings.ringColor.SettingsRingColorFragment
import com.tallerel.intercom.groups.modules.settings.volume.SettingsVolumeFragment
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

@SuppressLint("CheckResult")
class SettingsFragment : Fragment(), GroupsFragmentIO {

	/**
	 * Receives false whenever the background layout is tapped; nothing in this class emits true.
	 */
	override val onResult: PublishSubject<Boolean> by lazy { PublishSubject.create() }

	/**
	 * Pairs each tab button with its highlight image. It is lazy because requireView only works
	 * once the view exists, and it is first read inside the tap handler.
	 */
	private val buttons: Map<ImageButton, ImageView> by lazy {
		mapOf(
				requireView().findViewById<ImageButton>(R.id.btnBluetooth) to requireView().findViewById<ImageView>(R.id.btnBluetoothBack),
				requireView().findViewById<ImageButton>(R.id.btnBrightness) to requireView().findViewById<ImageView>(R.id.btnBrightnessBack),
				requireView().findViewById<ImageButton>(R.id.btnVolume) to requireView().findViewById<ImageView>(R.id.btnVolumeBack),
				requireView().findViewById<ImageButton>(R.id.btnRing) to requireView().findViewById<ImageView>(R.id.btnRingBack),
		)
	}
	/**
	 * Starts at BLUETOOTH, and a BehaviorSubject replays its latest value, so the subscription
	 * below calls updateUI at once with that value.
	 */
	private val viewState: BehaviorSubject<SettingsViewState> = BehaviorSubject.createDefault(SettingsViewState.BLUETOOTH)

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_settings, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val btnBluetooth = requireView().findViewById<ImageButton>(R.id.btnBluetooth)
		val btnBrightness = requireView().findViewById<ImageButton>(R.id.btnBrightness)
		val btnVolume = requireView().findViewById<ImageButton>(R.id.btnVolume)
		val btnRing = requireView().findViewById<ImageButton>(R.id.btnRing)
		Observable.merge(
				btnBluetooth.tap().flatMap { Observable.just(requireView().findViewById<ImageButton>(R.id.btnBluetooth)) },
				btnBrightness.tap().flatMap { Observable.just(requireView().findViewById<ImageButton>(R.id.btnBrightness)) },
				btnVolume.tap().flatMap { Observable.just(requireView().findViewById<ImageButton>(R.id.btnVolume)) },
				btnRing.tap().flatMap { Observable.just(requireView().findViewById<ImageButton>(R.id.btnRing)) },
		).subscribe { button ->

			if (!TallerelDevices.eyeRideConnection.isConnected && button != requireView().findViewById<ImageButton>(R.id.btnBluetooth)) {
				(activity as? AppCompatActivity)?.let {
					// The error toast is only shown when the host is an AppCompatActivity;
					// otherwise the tap is silently ignored.
					val errorMsg = resources.getString(R.string.connect_eyeride_first)
					ToastInfo.Error(errorMsg).show(it)
				}
				// Returning here leaves the previous tab highlighted and viewState unchanged. The
				// Bluetooth button is exempt, so it stays usable while disconnected.
				return@subscribe
			}

			// Keeps exactly one tab selected. For example, tapping btnVolume selects it and shows
			// btnVolumeBack, while the other three images become GONE.
			for (btn in buttons) {
				btn.key.isSelected = btn.key == button
				btn.value.visibility = if (btn.key == button) View.VISIBLE else View.GONE
			}

			// Matches by view identity; the else branch covers btnBluetooth.
			when (button) {
				requireView().findViewById<ImageButton>(R.id.btnBrightness) -> viewState.onNext(SettingsViewState.BRIGHTNESS)
				requireView().findViewById<ImageButton>(R.id.btnVolume) -> viewState.onNext(SettingsViewState.VOLUME)
				requireView().findViewById<ImageButton>(R.id.btnRing) -> viewState.onNext(SettingsViewState.RING)
				else -> viewState.onNext(SettingsViewState.BLUETOOTH)
			}
		}
		viewState.runOnIoObsOnMain().subscribe {
			updateUI(it)
		}

		// Invokes the Bluetooth button's click listener so the panel opens with that tab marked.
		requireView().findViewById<ImageButton>(R.id.btnBluetooth).callOnClick()

		val cLayout = requireView().findViewById<ConstraintLayout>(R.id.settingsConstraintLayout)
		// A tap on the background closes the panel with false.
		RxView.clicks(cLayout).map(AnyToUnit).subscribe { onResult.onNext(false) }

		val fragContainer = requireView().findViewById<FragmentContainerView>(R.id.settingsFragmentContainer)
		// no-op to block cLayout onClick
		RxView.clicks(fragContainer).map(AnyToUnit).subscribe()
	}

	private fun updateUI(state: SettingsViewState) {
		// Committing a transaction after the state is saved would throw, so the update is dropped.
		if (isStateSaved) return
		// The tag is the enum name, e.g. "VOLUME", so a fragment added earlier for that state is
		// reused instead of rebuilt.
		val frag = childFragmentManager.findFragmentByTag(state.toString())
		if (frag != null) {
			childFragmentManager.beginTransaction().apply {
				setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
				replace(R.id.settingsFragmentContainer, frag, state.toString())
				commit()
			}
			return
		}

		// The else branch covers BLUETOOTH.
		val fragment = when (state) {
			SettingsViewState.BRIGHTNESS -> SettingsBrightnessFragment.instantiate()
			SettingsViewState.VOLUME -> SettingsVolumeFragment.instantiate()
			SettingsViewState.RING -> SettingsRingColorFragment.instantiate()
			else -> SettingsBluetoothFragment.instantiate()
		}
		childFragmentManager.beginTransaction().apply {
			setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
			replace(R.id.settingsFragmentContainer, fragment, state.toString())
			commit()
		}
	}

	companion object {
		fun instantiate(): SettingsFragment = SettingsFragment()
	}
}
