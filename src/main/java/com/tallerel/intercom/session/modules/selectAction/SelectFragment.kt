/*
 * Shows a screen with three ways to enter a session and reports the user's choice as SessionState
 * values on onResult, for the host to act on. The login and sign-up buttons emit a state at once.
 * The Google button starts the Google sign-in activity, and its result comes back through
 * onActivityResult. The ID token is then exchanged through Shared.intercomSDK.loginGoogle, and the
 * returned session is stored in Shared.userSession. Every failure path ends by emitting Select, so
 * the host can return to this choice screen.
 */
package com.tallerel.intercom.session.modules.selectAction

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.SignInGoogle
import com.tallerel.intercom.session.SessionState
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class SelectFragment : Fragment() {
    /**
     * A PublishSubject does not replay events, so anything emitted before the host subscribes is
     * lost; the host must subscribe before the fragment resumes.
     */
    val onResult = PublishSubject.create<SessionState>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_select, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The view!! calls rely on onCreateView having returned the inflated layout, which is in
        // place by the time onResume runs.
        val loginButton = view!!.findViewById<Button>(R.id.selectLogin)
        loginButton.clicks().subscribe {
            onResult.onNext(SessionState.LoginSuccess(""))
        }

        val signupButton = view!!.findViewById<Button>(R.id.selectSignup)
        signupButton.clicks().subscribe {
            onResult.onNext(SessionState.Create)
        }

        val googleAuth = view!!.findViewById<SignInButton>(R.id.signInGoogle)
        googleAuth.clicks().subscribe {
            val signInIntent = SignInGoogle.googleSignInClient.signInIntent
            // Request code 9001 must equal the value checked in onActivityResult, or the sign-in
            // result is ignored.
            startActivityForResult(signInIntent, 9001)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9001) {

            // Sign-in errors are not thrown here; they surface as an ApiException when
            // handleSignInResult calls getResult.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            val account = task.getResult(ApiException::class.java)

            // If the account has no ID token, nothing is emitted and the screen stays as it is.
            account.idToken?.also { token ->
                onResult.onNext(SessionState.InProcess)

                Shared.intercomSDK.loginGoogle(token).runOnIoObsOnMain().subscribe({
                    // The session is stored before Done is emitted, so a listener reacting to Done
                    // can already read Shared.userSession.
                    Shared.userSession = it
                    onResult.onNext(SessionState.Done)
                }, {
                    // The failure message is sent first and Select second, so the host shows the
                    // error and then returns to the choices; the fixed text is used when the
                    // fragment has no activity.
                    onResult.onNext(
                        SessionState.LoginFailed(activity?.resources?.getString(R.string.failed_login) ?: "Login failed")
                    )
                    onResult.onNext(SessionState.Select)
                    Timber.e(it.message ?: "")
                })
            }

        } catch (e: ApiException) {
            // A cancellation by the user emits only Select, with no failure message; any other
            // status code is reported as a failed login.
            if (e.status == Status.RESULT_CANCELED || e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                onResult.onNext(SessionState.Select)
            else {
                onResult.onNext(
                    SessionState.LoginFailed(activity?.resources?.getString(R.string.failed_login) ?: "Login failed")
                )
                onResult.onNext(SessionState.Select)
            }
        }
    }
}
