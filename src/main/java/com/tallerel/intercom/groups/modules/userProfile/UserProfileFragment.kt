/*
 * Shows and edits the signed-in user's profile. The name, email and phone fields and the avatar
 * are filled from the shared session. The update button sends the name and phone to the presenter,
 * and the avatar can be replaced through the gallery and the presenter's image stream. The hosting
 * screen hears results on onResult: false when the bottom image is tapped, true when logout is
 * slid. Logout tears down the device connections, sign-in and session, then returns to the session
 * screen.
 */
package com.tallerel.intercom.groups.modules.userProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.SignInGoogle
import com.tallerel.intercom.common.extensions.hideKeyboard
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.services.PhoneNumFormatter
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.phoneNumberWatcher.PhoneNumberWatcher
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.groups.modules.GroupsFragmentIO
import com.tallerel.intercom.session.SessionActivity
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import com.ncorti.slidetoact.SlideToActView
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.qingmei2.rximagepicker.ui.BasicImagePicker
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class UserProfileFragment : Fragment(), GroupsFragmentIO {

    companion object {
        fun instantiate(): UserProfileFragment {
            return UserProfileFragment()
        }
    }

    /**
     * Built on first use from the application context. The !! throws if the fragment has no
     * activity at that moment.
     */
    private val presenter: UserProfilePresenter by lazy {
        UserProfilePresenter(activity?.applicationContext!!)
    }
    private val defaultImagePicker: BasicImagePicker by lazy {
        RxImagePicker.create()
    }
    private val phoneNumberFormatter: PhoneNumberWatcher by lazy {
        PhoneNumberWatcher()
    }


    /**
     * A PublishSubject delivers only to current subscribers, so a result emitted before the host
     * subscribes is lost.
     */
    override val onResult: PublishSubject<Boolean> by lazy {
        PublishSubject.create<Boolean>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val buttonUpdate = requireView().findViewById<Button>(R.id.buttonUpdate)

        requireView().findViewById<EditText>(R.id.editTextUserName)
            .setText(Shared.userSession?.profile?.firstName ?: "Unknown")
        requireView().findViewById<EditText>(R.id.editTextUserEmail)
            .setText(Shared.userSession?.profile?.email ?: "")

        // The watcher is attached before setText, so the stored number passes through the same
        // watcher as typed input.
        requireView().findViewById<EditText>(R.id.phoneNumberText).addTextChangedListener(phoneNumberFormatter)
        requireView().findViewById<EditText>(R.id.phoneNumberText)
            .setText(Shared.userSession?.profile?.phone ?: "")
        requireView().findViewById<EditText>(R.id.phoneNumberText)
            .setHint(PhoneNumFormatter.formatInternational("+33123456789"))

        buttonUpdate.tap().subscribe { saveChanges() }
        requireView().findViewById<ImageView>(R.id.bottomImage).tap().subscribe {
            onResult.onNext(false)
        }
        requireView().findViewById<SlideToActView>(R.id.buttonLogout)
            .onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
                override fun onSlideComplete(view: SlideToActView) {
                    // Nothing happens if the fragment has no context. Otherwise onResult gets true
                    // first. Then both device connections, the button connection, Google sign-in,
                    // the SDK session and the stored session are dropped, and only after that does
                    // the app return to SessionActivity.
                    context?.let {
                        onResult.onNext(true)
                        TallerelDevices.eyeRideConnection.disconnect(true)
                        TallerelDevices.smartControlConnection.disconnect(true)
                        FlicConnectionManager.disconnectFlick()

                        SignInGoogle.logout()
                        Shared.intercomSDK.logout()
                        Shared.userSession = null
                        IntercomAppActivity.goBackToMainActivity(it, SessionActivity::class.java)
                    }
                }
            }

        requireView().findViewById<CircleImageView>(R.id.userIcon).tap().subscribe {
            openGallery()
        }
        // The placeholder is set first so it stays when no image is stored. A null image becomes
        // "" through orEmpty and skips Glide, while a failed load falls back to the same drawable.
        requireView().findViewById<CircleImageView>(R.id.userIcon).setImageResource(R.drawable.ic_user_background)
        if (Shared.userSession?.profile?.image.orEmpty().isNotEmpty()) {
            Glide.with(this).load(Shared.userSession?.profile?.image).error(R.drawable.ic_user_background)
                .into(requireView().findViewById<CircleImageView>(R.id.userIcon))
        }
        // Every image the presenter publishes replaces the avatar; null emissions are skipped.
        presenter.newImage.runOnIoObsOnMain().subscribe { newImage ->
            newImage?.let { bytes ->
                requireView().findViewById<CircleImageView>(R.id.userIcon)?.let {
                    Glide.with(this).load(bytes).into(it)
                }
            }
        }
        // Taps on the layout background hide the keyboard.
        requireView().findViewById<ConstraintLayout>(R.id.profileConstraintLayout).clicks().subscribe {
            activity?.hideKeyboard()
        }

        requireView().findViewById<Button>(R.id.privacyPolicy).tap().subscribe {
            activity?.let {
                Shared.showPrivacyPolicy(it)
            }
        }
    }

    /**
     * The phone text is validated first, and invalid input only shows an error toast. For valid
     * input the button stays disabled until the update answers, so repeated taps cannot start
     * parallel updates. The phone is sent after formatE164 converts it.
     */
    private fun saveChanges() {
        val phoneInput = requireView().findViewById<EditText>(R.id.phoneNumberText).text.toString()
        if (PhoneNumFormatter.isValidPhone(phoneInput)) {
            requireView().findViewById<Button>(R.id.buttonUpdate)?.isEnabled = false
            presenter.update(
                requireView().findViewById<EditText>(R.id.editTextUserName).text.toString(),
                PhoneNumFormatter.formatE164(phoneInput)
            ).runOnIoObsOnMain().subscribe({
                // The screen may be gone by the time the answer comes.
                view?.findViewById<Button>(R.id.buttonUpdate)?.isEnabled = true
                (activity as? AppCompatActivity)?.let { activity ->
                    ToastInfo.Success(resources.getString(R.string.info_updated))
                        .show(activity)
                }
            }, {
                // Failure re-enables the button just as success does, so the user can try again.
                view?.findViewById<Button>(R.id.buttonUpdate)?.isEnabled = true
                (activity as? AppCompatActivity)?.let { activity ->
                    ToastInfo.Error(resources.getString(R.string.info_update_failed))
                        .show(activity)
                }
            })
        } else {
            (activity as? AppCompatActivity)?.let { activity ->
                ToastInfo.Error(resources.getString(R.string.invalid_phone_number))
                    .show(activity)
            }
        }

    }

    /**
     * Does nothing without a context. Only the first pick is used. singleOrError fails if the
     * picker completes without a result, and that failure is logged like any picker error.
     */
    private fun openGallery() {
        context?.let {
            defaultImagePicker.openGallery(it)
                .take(1).singleOrError()
                .subscribe({ result ->
                    presenter.imageSelected(result.uri)
                }, { error ->
                    Timber.e(error.message ?: "")
                })
        }
    }
}
