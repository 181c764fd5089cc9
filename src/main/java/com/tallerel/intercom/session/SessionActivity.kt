/*
 * Hosts the sign-in flow. Each new state from the presenter either shows a progress overlay, opens
 * the groups screen, or puts the matching fragment into the container, tagged with the state's
 * string. Incoming intents go to the presenter on each resume and on each new intent. Back presses
 * go to the presenter first.
 */
package com.tallerel.intercom.session

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.session.modules.SessionFragmentIO
import com.tallerel.intercom.session.modules.changePass.ChangePassFragment
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.sanojpunchihewa.updatemanager.UpdateManager
import com.sanojpunchihewa.updatemanager.UpdateManagerConstant

class SessionActivity: IntercomAppActivity(shouldCheckToken = false, R.layout.activity_login_new) {

    private val presenter by lazy { SessionPresenter(resources) }
    private lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SessionState defines no equals, so only a repeat of the very same instance, such as a
        // second Select, is dropped; each new LoginSuccess passes.
        presenter.uiState
            .distinctUntilChanged()
            .runOnIoObsOnMain()
            .subscribe { updateUI(it) }

        updateManager = UpdateManager.Builder(this)
            .mode(UpdateManagerConstant.FLEXIBLE)
        updateManager.start()
    }

    override fun onResume() {
        super.onResume()
        checkInternetPermission().subscribe({}, {})
        // This runs on every resume, so the presenter clears the link after reading it and a
        // return to the app does not replay it.
        presenter.checkIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        presenter.checkIntent(intent)
    }

    override fun onBackPressed() {
        val state = presenter.uiState.value
        presenter.onBackPressed()
        // Only a screen with no previous one leaves the app; the others go back to that one.
        if (presenter.uiState.value === state) super.onBackPressed()
    }

    /**
     * Finds the visible screen by the tag updateUI gave it when committing; a fragment that is not
     * a SessionFragmentIO gets no key.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        (supportFragmentManager
            .findFragmentByTag(presenter.uiState.value.toString()) as? SessionFragmentIO)
            ?.onKeyUp(keyCode, event)
        return super.onKeyUp(keyCode, event)
    }

    private fun updateUI(state: SessionState){
        if (supportFragmentManager.isDestroyed)
            return

        // Null means no transaction: Done hands off to the groups screen, and InProcess only lays
        // the overlay over the current fragment.
        val fragmentToPresent: Fragment? =
            when(state){
            is SessionState.Done -> {
                Shared.openGroupsScreen(this)
                null
            }

            is SessionState.InProcess -> {
                findViewById<ConstraintLayout>(R.id.loginProgressLayout)
                    .visibility = View.VISIBLE
                null
            }

            else -> {
                val progressLayout = findViewById<ConstraintLayout>(R.id.loginProgressLayout)
                if (progressLayout.visibility == View.VISIBLE)
                    progressLayout.visibility = View.GONE

                // Non-empty info comes from account confirmation; the LoginSuccess("") pushed by a
                // back press from reset shows no toast.
                if (state is SessionState.LoginSuccess && state.info.isNotEmpty())
                    ToastInfo.Success(state.info).show(this)
                else if (state is SessionState.LoginFailed && state.info.isNotEmpty())
                    ToastInfo.Error(state.info).show(this)

                // Builds a fresh fragment from the subject's latest value, with its results wired
                // to the presenter.
                presenter.fragmentToPresent()
            }
        }

        if (fragmentToPresent != null) {
            // For ChangePass, info is the code from the reset_pass link, and it is set on the
            // fragment before the commit.
            val code =
                if (state is SessionState.ChangePass)
                    state.info
                else
                    ""

            // toString is not overridden, so a singleton state always gives the same tag and
            // reuses its fragment, while each LoginSuccess or ChangePass instance gets its own
            // tag.
            val alreadyAddedFragment = supportFragmentManager.findFragmentByTag(state.toString())
            if (alreadyAddedFragment != null){
                (alreadyAddedFragment as? ChangePassFragment)?.code = code
                supportFragmentManager.beginTransaction()
                    .replace(R.id.loginFragmentContainer, alreadyAddedFragment, state.toString())
                    .commitAllowingStateLoss()
            } else {
                (fragmentToPresent as? ChangePassFragment)?.code = code
                supportFragmentManager.beginTransaction()
                    .add(R.id.loginFragmentContainer, fragmentToPresent, state.toString())
                    .commitAllowingStateLoss()
            }
        }
    }
}
