/*
 * Runs a login screen that checks an email and password, sends them to Shared.intercomSDK.login
 * and reports each stage as a SessionState on onResult. onViewCreated wires the clicks, text
 * watchers and focus listener. Each edit reruns onTextChanged, which enables the login button only
 * when the email passes isValidEmail and the password is non-empty. touchLogin checks the fields
 * again, emits InProcess, and then emits Done after storing the session in Shared.userSession, or
 * LoginFailed on error. Every step looks views up through requireView, so it must run while the
 * fragment's view exists.
 */
package com.tallerel.intercom.session.modules.login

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
import timber.log.Timber

class LoginFragment : Fragment(), SessionFragmentIO {

    /**
     * A PublishSubject does not replay, so any state emitted before the host subscribes is lost.
     */
    val onResult = PublishSubject.create<SessionState>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The reset link only emits ResetPass. Moving to that screen is left to whoever listens on
        // onResult.
        requireView().findViewById<Button>(R.id.selectLogin).clicks().subscribe{ touchLogin() }
        requireView().findViewById<TextView>(R.id.selectResetPass).tap().subscribe{ onResult.onNext(SessionState.ResetPass) }
        requireView().findViewById<EditText>(R.id.editEMail).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { onTextChanged() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        requireView().findViewById<EditText>(R.id.editPassword).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A password edit also strips spaces from the email. That setText fires the email
                // watcher, so onTextChanged runs twice for each password edit.
                requireView().findViewById<EditText>(R.id.editEMail)?.setText(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
                onTextChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
        // A tap on the background hides the keyboard and strips spaces from the email field.
        requireView().findViewById<ConstraintLayout>(R.id.loginConstraintLayout).clicks().subscribe{
            activity?.hideKeyboard()
            requireView().findViewById<EditText>(R.id.editEMail)?.setText(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
        }
        // hasFocus is not checked, so this runs both when the field gains focus and when it loses
        // it.
        requireView().findViewById<EditText>(R.id.editEMail).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                requireView().findViewById<EditText>(R.id.editEMail)?.setText(requireView().findViewById<EditText>(R.id.editEMail)?.text.toString().removeSpaces())
            }
        }
    }

    //region Implementation
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            // callOnClick calls the click listener even when the button is disabled. Enter can
            // therefore reach touchLogin with invalid fields.
            KeyEvent.KEYCODE_ENTER -> { requireView().findViewById<Button>(R.id.selectLogin).callOnClick() }
            else -> { }
        }
    }

    private fun onTextChanged() {
        requireView().findViewById<Button>(R.id.selectLogin).isEnabled      =
            requireView().findViewById<EditText>(R.id.editEMail).text.toString().isValidEmail() &&
            requireView().findViewById<EditText>(R.id.editPassword).text.toString().isNotEmpty()
    }

    private fun touchLogin() {
        activity?.hideKeyboard()
        // This guard repeats onTextChanged's rule because the Enter path skips the button's
        // enabled state.
        if (!requireView().findViewById<EditText>(R.id.editEMail).text.toString().isValidEmail() ||
            requireView().findViewById<EditText>(R.id.editPassword).text.isEmpty()) return
        onResult.onNext(SessionState.InProcess)
        // The email is sent with spaces removed, and the password is sent exactly as typed.
        Shared.intercomSDK
            .login(requireView().findViewById<EditText>(R.id.editEMail).text.toString().removeSpaces(), requireView().findViewById<EditText>(R.id.editPassword).text.toString())
            .runOnIoObsOnMain()
            .subscribe(
                { Shared.userSession = it; onResult.onNext(SessionState.Done) },
                {
                    // If the fragment is detached and activity is null, this falls back to the
                    // fixed English text. The error's own message is only logged.
                    onResult.onNext(SessionState.LoginFailed(activity?.resources?.getString(R.string.failed_login) ?: "Login failed"))
                    Timber.e(it.message ?: "")
                }
            )
    }
    //endregion

}
