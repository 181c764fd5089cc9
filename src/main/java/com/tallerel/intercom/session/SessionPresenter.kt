/*
 * Holds the sign-in state machine in a BehaviorSubject, and every change is pushed into it:
 * fragment results, back presses, deep links and SDK calls. fragmentToPresent maps the latest
 * state to a new screen whose results feed back into the same subject. checkIntent must see each
 * incoming intent; it chooses auto-login, a password change, an invite or an account confirmation.
 */
package com.tallerel.intercom.session

import android.content.Intent
import android.content.res.Resources
import android.util.Base64
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.session.modules.changePass.ChangePassFragment
import com.tallerel.intercom.session.modules.createAccount.CreateAccountFragment
import com.tallerel.intercom.session.modules.login.LoginFragment
import com.tallerel.intercom.session.modules.resetPass.ResetPassFragment
import com.tallerel.intercom.session.modules.selectAction.SelectFragment
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import io.reactivex.subjects.BehaviorSubject

class SessionPresenter(private val resources: Resources) {

    /**
     * Starts empty; autoLogin takes a missing value as a first start.
     */
    val uiState: BehaviorSubject<SessionState> = BehaviorSubject.create()

    private fun getSelectLogin(): SelectFragment {
        val selectFrg = SelectFragment()
        selectFrg.onResult.subscribe {
            uiState.onNext(it)
        }
        return selectFrg
    }

    private fun getLoginFragment(): LoginFragment {
        val loginFrg = LoginFragment()
        loginFrg.onResult.subscribe {
            uiState.onNext(it)
        }
        return loginFrg
    }

    private fun getResetPass(): ResetPassFragment {
        val resetPass = ResetPassFragment()
        resetPass.onResult.subscribe { uiState.onNext(it) }
        return resetPass
    }

    private fun getChangePass(): ChangePassFragment {
        val changePassFrg = ChangePassFragment()
        changePassFrg.onResult.subscribe { uiState.onNext(it) }
        return changePassFrg
    }

    private fun getCreateAccount(): CreateAccountFragment {
        val createAccountFrg = CreateAccountFragment()
        createAccountFrg.onResult.subscribe { uiState.onNext(it) }
        return createAccountFrg
    }

    /**
     * LoginSuccess and LoginFailed both show the login screen; InProcess, Done or an empty subject
     * give null, so the activity adds no fragment.
     */
    fun fragmentToPresent(): Fragment? {
        val state = uiState.value
        return when {
            state is SessionState.Select -> getSelectLogin()
            state is SessionState.LoginSuccess || state is SessionState.LoginFailed -> getLoginFragment()
            state is SessionState.ResetPass -> getResetPass()
            state is SessionState.Create -> getCreateAccount()
            state is SessionState.ChangePass -> getChangePass()
            else -> null
        }
    }

    fun onBackPressed(){
        val oldState = uiState.value
        when {
            // ResetPass goes back to login with empty info, so no toast appears. Select,
            // ChangePass, InProcess and Done stay as they are, which the activity reads as
            // leaving.
            oldState is SessionState.LoginSuccess || oldState is SessionState.LoginFailed || oldState is SessionState.Create -> {
                uiState.onNext(SessionState.Select)
            }
            oldState is SessionState.ResetPass -> {
                uiState.onNext(SessionState.LoginSuccess(""))
            }
        }
    }

    private fun autoLogin(){
        // Runs only on first start or after Done, so a resume in the middle of the flow, for
        // example on Create, keeps that screen.
        if (!uiState.hasValue() || uiState.value is SessionState.Done){
            uiState.onNext(SessionState.InProcess)

            Shared.intercomSDK.tryAutoLogin()
                .subscribe({
                    Shared.userSession = it
                    uiState.onNext(SessionState.Done)
                }, {
                    uiState.onNext(SessionState.Select)
                })
        }
    }

    fun checkIntent(intent: Intent?){
        (intent?.extras?.get("info") as? String)?.let {
            // The info extra holds Base64 text, which is decoded before the SDK's notification
            // parser reads it.
            val decoded = String(Base64.decode(it, Base64.DEFAULT))
            Shared.pushNotification = Shared.intercomSDK.notificationParser.parse(decoded)
        }

        // For a link with host reset_pass and query code=abc, action is "reset_pass" and code is
        // "abc", which leads to ChangePass("abc").
        val action = intent?.data?.host ?: ""
        val code = intent?.data?.getQueryParameter("code") ?: ""

        // With the extra and data cleared, the next call from onResume finds no link and falls
        // through to autoLogin.
        intent?.removeExtra("info")
        intent?.data = null

        // Without a code the host is ignored, and an unknown host with a code also just tries
        // auto-login.
        if (code.isEmpty())
            autoLogin()
        else
            when (action){
                "group_invite" -> {
                    Shared.inviteCode = code
                    autoLogin()
                }
                "user_invite" -> {
                    Shared.inviteCode = code
                    autoLogin()
                }
                "reset_pass" -> uiState.onNext(SessionState.ChangePass(code))
                "confirmation" -> confirmAccount(code)
                else -> {
                    autoLogin()
                }
            }
    }

    private fun confirmAccount(code: String) {
        // The overlay shows while confirming; either result goes back to the login screen with a
        // localized message, which the activity shows as a toast.
        uiState.onNext(SessionState.InProcess)
        Shared.intercomSDK.signUpConfirmation(code)
            .runOnIoObsOnMain()
            .subscribe({
                val info = resources.getString(R.string.account_confirmed)
                uiState.onNext(SessionState.LoginSuccess(info))
            }, {
                val info = resources.getString(R.string.account_confirm_failed)
                uiState.onNext(SessionState.LoginFailed(info))
            })
    }

}
