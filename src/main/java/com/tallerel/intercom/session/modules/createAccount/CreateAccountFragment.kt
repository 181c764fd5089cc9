/*
 * Runs a sign-up form of name, e-mail and password, keeps its create button enabled only while the
 * fields pass onTextChanged's checks, and submits through the shared SDK's signUp call. Text
 * watchers on all three fields call onTextChanged to refresh the button, while several handlers
 * rewrite the e-mail field in its removeSpaces form. touchCreate is reached by the button or by
 * Enter through onKeyUp. It repeats the checks, emits InProcess on onResult, and then emits
 * LoginSuccess or Create when the request ends.
 */
package com.tallerel.intercom.session.modules.createAccount

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.hideKeyboard
import com.tallerel.intercom.common.extensions.isValidEmail
import com.tallerel.intercom.common.extensions.removeSpaces
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.session.SessionState
import com.tallerel.intercom.session.modules.SessionFragmentIO
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class CreateAccountFragment : Fragment(), SessionFragmentIO {

    /**
     * Emits the stages of a sign-up attempt; a subscriber has to be attached before the create
     * button is used, since a PublishSubject does not replay earlier items.
     */
    val onResult: PublishSubject<SessionState> = PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.editName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onTextChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<EditText>(R.id.editEMail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onTextChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<EditText>(R.id.editPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Rewriting the e-mail here fires the e-mail field's own watcher, so onTextChanged
                // runs twice for one password keystroke.
                requireView().findViewById<EditText>(R.id.editEMail)?.apply {
                    setText(requireView().findViewById<EditText>(R.id.editEMail)?.text?.toString().toString().removeSpaces())
                }
                onTextChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Create account button
        requireView().findViewById<Button>(R.id.selectCreateAccount).clicks()
            .subscribe {
                touchCreate()
            }

        // Privacy policy button
        requireView().findViewById<Button>(R.id.privacyPolicy).tap().subscribe {
            activity?.let { Shared.showPrivacyPolicy(it) }
        }

        // Hide keyboard on screen touch
        requireView().findViewById<ConstraintLayout>(R.id.createAccountConstraintLayout).clicks()
            .subscribe {
                activity?.hideKeyboard()
                // Touching the background rewrites the e-mail the same way that the password
                // watcher and the focus change do.
                requireView().findViewById<EditText>(R.id.editEMail)?.apply {
                    setText(requireView().findViewById<EditText>(R.id.editEMail)?.text?.toString().toString().removeSpaces())
                }
            }
        // hasFocus is not checked, so the e-mail is rewritten both when the field gains focus and
        // when it loses it.
        requireView().findViewById<EditText>(R.id.editEMail).setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<EditText>(R.id.editEMail)?.apply {
                setText(requireView().findViewById<EditText>(R.id.editEMail)?.text?.toString().toString().removeSpaces())
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                // callOnClick calls the click listener directly, whatever isEnabled is, so Enter
                // reaches touchCreate even while the button is disabled; this is why touchCreate
                // repeats the field checks.
                requireView().findViewById<Button>(R.id.selectCreateAccount).callOnClick()
            }
        }
    }

    /**
     * Example: an e-mail accepted by isValidEmail, the name Ann and the password x enable the
     * button; the six-character minimum is not checked here, so that short password is rejected
     * only in touchCreate.
     */
    private fun onTextChanged() {
        with(requireView().findViewById<Button>(R.id.selectCreateAccount)) {
            isEnabled = requireView().findViewById<EditText>(R.id.editEMail).text.toString().isValidEmail() &&
                    requireView().findViewById<EditText>(R.id.editPassword).text.toString().isNotEmpty() &&
                    requireView().findViewById<EditText>(R.id.editName).text.toString().isNotEmpty()
        }
    }

    private fun touchCreate() {
        activity?.hideKeyboard()

        // Validity is checked on the raw text before removeSpaces, and a failure returns with no
        // toast and no state emitted.
        if (!requireView().findViewById<EditText>(R.id.editEMail).text.toString().isValidEmail()) return

        val emailText = requireView().findViewById<EditText>(R.id.editEMail).text.toString().removeSpaces()

        // The password test uses != true, so a null text still passes; with all three fields
        // filled the request path runs, and otherwise the all_fields_mandatory toast is shown.
        if (emailText.isNotEmpty() &&
            requireView().findViewById<EditText>(R.id.editName).text.isNotEmpty() &&
            requireView().findViewById<EditText>(R.id.editPassword).text?.isEmpty() != true
        ) {

            // Lengths below 6, such as 5, show pass_length and stop before InProcess is emitted,
            // so subscribers see no state change.
            if (requireView().findViewById<EditText>(R.id.editPassword).text?.length ?: 0 < 6) {
                (activity as? AppCompatActivity)?.let {
                    ToastInfo.Error(getString(R.string.pass_length)).show(it)
                }
                return
            }

            onResult.onNext(SessionState.InProcess)

            // The invite code is cleared whichever way sign-up ends. The text is read now, as the
            // screen may be gone when the answer comes.
            val checkEmail = getString(R.string.check_email_create)
            Shared
                .intercomSDK
                .signUp(emailText, requireView().findViewById<EditText>(R.id.editName).text.toString(), requireView().findViewById<EditText>(R.id.editPassword).text.toString(), Shared.inviteCode)
                .runOnIoObsOnMain()
                .subscribe({ user ->
                    Shared.inviteCode = ""
                    onResult.onNext(SessionState.LoginSuccess(checkEmail))
                }, { error ->
                    Shared.inviteCode = ""
                    // On failure the state goes back to Create rather than to a failure state
                    // carrying a message, and the error text only reaches the log.
                    onResult.onNext(SessionState.Create)
                    Timber.e(error.message ?: "")
                })

        } else {
            (activity as? AppCompatActivity)?.let {
                ToastInfo.Error(getString(R.string.all_fields_mandatory)).show(it)
            }
        }
    }
}
