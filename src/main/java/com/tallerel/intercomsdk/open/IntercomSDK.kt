/*
 * Entry point of the SDK. A process-wide server choice sits in the companion object. Every auth
 * call is handed to the lazily built container. The login paths turn the token result's user into
 * a UserSessionIO through container.userSession.
 */
package com.tallerel.intercomsdk.open

import android.content.Context

import com.tallerel.intercomsdk.internal.DiContainer
import com.tallerel.intercomsdk.open.model.ResetPass
import com.tallerel.intercomsdk.open.model.ServerType
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.intercomsdk.open.model.baseURL

import io.reactivex.Single

class IntercomSDK(context: Context) {
    companion object {
        /**
         * Global and mutable, shared by every IntercomSDK instance; it defaults to Debug.
         */
        var serverType: ServerType = ServerType.Debug

        val shareAppUrl: String get() {
            return "${serverType.baseURL}get_intercom"
        }
    }

    /**
     * Built on first use by an auth method or notificationParser, not in the constructor; the
     * lambda captures context for that.
     */
    private val container by lazy { DiContainer(context) }

    val notificationParser: NotificationParserIO by lazy { container.notificationParser }

    // Auth
    fun signUp(email: String, name: String, pass: String, code: String?): Single<Unit> {
        // Passes pass as the second argument and name as the third, the reverse of this method's
        // parameter order.
        return container.authFreeNetwork.signupRequest(email, pass,name, code)
    }

    fun signUpConfirmation(code: String): Single<Unit> {
        return container.authFreeNetwork.signupConfirm(code)
    }

    /**
     * Same chain as login and loginGoogle: the token call's result user goes to
     * container.userSession, whose Single becomes this one. An error at either stage ends the
     * chain.
     */
    fun tryAutoLogin(): Single<UserSessionIO> {
        val tokenNetwork = container.tokenNetwork
        return tokenNetwork
            .tryAutologin()
            .flatMap {
                container.userSession(it.user)
            }
    }

    fun login(email: String, pass: String): Single<UserSessionIO> {
        val tokenNetwork = container.tokenNetwork
        return tokenNetwork
            .authorize(email, pass)
            .flatMap {
                container.userSession(it.user)
            }
    }

    fun loginGoogle(idToken: String): Single<UserSessionIO> {
        val tokenNetwork = container.tokenNetwork
        return tokenNetwork
            .authorizeGoogle(idToken)
            .flatMap {
                container.userSession(it.user)
            }
    }

    /**
     * Any value logout returns is discarded, so callers get no completion or error signal.
     */
    fun logout() {
        container
            .tokenNetwork
            .logout()
    }

    fun resetPass(email: String): Single<ResetPass> {
        return container
            .authFreeNetwork
            .resetRequest(email)
    }

    fun resetPassConfirmation(code: String, pass: String): Single<UserProfile> {
        return container
            .authFreeNetwork
            .resetConfirm(code, pass)
    }

}
