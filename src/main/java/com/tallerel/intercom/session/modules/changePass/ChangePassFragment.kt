/*
 * Collects a new password and sends it, with the value held in code, through the shared SDK's
 * resetPassConfirmation call, reporting each stage on onResult. A tap on the change button first
 * runs the length check. It then emits InProcess, runs the request off the main thread and emits
 * LoginSuccess or LoginFailed back on it. code has to be set before the tap, since it is read only
 * when the request is built, and it is reset to an empty string once the request ends either way.
 */
package com.tallerel.intercom.session.modules.changePass

import android.os.Bundle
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
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.session.SessionState
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.subjects.PublishSubject

class ChangePassFragment : Fragment() {

    /**
     * Sent as the first argument of resetPassConfirmation and cleared after each finished request,
     * so a second attempt needs it set again.
     */
    var code: String = ""

    /**
     * Carries InProcess and then one outcome per accepted tap; as a PublishSubject it replays
     * nothing, so a subscriber attached after the tap misses those items.
     */
    val onResult: PublishSubject<SessionState> = PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Change password button
        requireView().findViewById<Button>(R.id.selectChange).tap().subscribe {
            onTouchReset()
        }

        // Hide keyboard on screen touch
        requireView().findViewById<ConstraintLayout>(R.id.changePassConstraintLayout).clicks()
            .subscribe {
                activity?.hideKeyboard()
            }
    }

    private fun onTouchReset() {
        (activity as? AppCompatActivity)?.let { activeActivity ->
            if (requireView().findViewById<EditText>(R.id.editPassword).text?.length ?: 0 < 6) {
                ToastInfo.Error(getString(R.string.pass_length)).show(activeActivity)
                return
            }
            onResult.onNext(SessionState.InProcess)
            Shared
                .intercomSDK
                .resetPassConfirmation(code,requireView().findViewById<EditText>(R.id.editPassword).text.toString())
                .runOnIoObsOnMain()
                .subscribe({ user ->
                    code = ""
                    onResult.onNext(SessionState.LoginSuccess(activeActivity.getString(R.string.pass_changed)))
                }, { error ->
                    code = ""
                    onResult.onNext(SessionState.LoginFailed(activeActivity.getString(R.string.pass_change_failed)))
                })
        }
    }
}
