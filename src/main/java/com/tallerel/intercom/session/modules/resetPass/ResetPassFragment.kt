/*
 * Runs a password reset screen that validates an email, calls Shared.intercomSDK.resetPass and
 * reports the outcome as SessionState values on onResult. The request button is enabled only while
 * the email passes isValidEmail. onTouchRequest checks again, because Enter from onKeyUp reaches
 * it through callOnClick. Listeners must read LoginSuccess and LoginFailed from this screen as
 * reset outcomes: the back link sends LoginSuccess with an empty message, and a retry that comes
 * too early arrives as LoginFailed. Spaces are stripped from the email on background taps, on
 * focus changes and when the request is sent.
 */
package com.tallerel.intercom.session.modules.resetPass

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.hideKeyboard
import com.tallerel.intercom.common.extensions.isValidEmail
import com.tallerel.intercom.common.extensions.removeSpaces
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.session.SessionState
import com.tallerel.intercom.session.modules.SessionFragmentIO
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.subjects.PublishSubject

/**
 * onResult is a PublishSubject, so states emitted before the host subscribes are not replayed.
 */
class ResetPassFragment : Fragment(), SessionFragmentIO {

    // region Data
    val onResult = PublishSubject.create<SessionState>()
    // endregion

    // region Initialization
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_reset_pass, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.selectRequest).clicks().subscribe{ onTouchRequest() }
        // Back emits LoginSuccess with an empty string. A listener can tell it apart from a
        // finished reset only by that empty message.
        requireView().findViewById<TextView>(R.id.selectBack).tap().subscribe{ onResult.onNext(SessionState.LoginSuccess("")) }
        requireView().findViewById<EditText>(R.id.editEMail).addTextChangedListener(object: TextWatcher {
            // Only the email decides the button state here, and it is set inline on every edit.
            override fun afterTextChanged(s: Editable?) { requireView().findViewById<Button>(R.id.selectRequest).isEnabled = requireView().findViewById<EditText>(R.id.editEMail).text.toString().isValidEmail() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        // A tap on the background hides the keyboard and strips spaces from the email.
        requireView().findViewById<ConstraintLayout>(R.id.resetPassConstraintLayout).clicks().subscribe{
            activity?.hideKeyboard()
            requireView().findViewById<EditText>(R.id.editEMail)?.setText(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
        }
        // This fires on both focus gain and loss. Its setText retriggers the watcher above, so the
        // button state is worked out again.
        requireView().findViewById<EditText>(R.id.editEMail).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                requireView().findViewById<EditText>(R.id.editEMail)?.setText(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
            }
        }

    }
    // endregion

    // region Implementation
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            // callOnClick ignores the disabled state and runs onTouchRequest directly.
            KeyEvent.KEYCODE_ENTER -> { requireView().findViewById<Button>(R.id.selectRequest).callOnClick() }
            else -> { }
        }
    }

    private fun onTouchRequest() {
        activity?.hideKeyboard()
        // The email is validated as typed but sent with spaces removed, so this check must pass
        // before any stripping.
        if (!requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().isValidEmail()) return
        onResult.onNext(SessionState.InProcess)
        // A nextRequest below 600 is reported as LoginFailed carrying a mm:ss wait, e.g. 125 gives
        // "02:05"; the %3600 drops any hours. Otherwise it is LoginSuccess with the check-email
        // text. On error the ResetPass state is emitted again, with no message. The resources are
        // taken now, as the screen may be gone when the answer comes.
        val resources = resources
        // A nextRequest of exactly 600 already counts as success, while 599 gives the wait message
        // "09:59".
        Shared.intercomSDK
            .resetPass(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
            .runOnIoObsOnMain()
            .subscribe(
                { onResult.onNext(if (it.nextRequest < 600) { SessionState.LoginFailed(resources.getString(R.string.reset_pass_info, String.format("%02d:%02d", it.nextRequest % 3600 / 60, it.nextRequest % 60))) } else { SessionState.LoginSuccess(resources.getString(R.string.check_email)) }) },
                { onResult.onNext(SessionState.ResetPass) }
            )
    }
    // endregion
}
