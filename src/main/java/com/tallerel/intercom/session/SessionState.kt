/*
 * Lists the steps of the sign-in flow; info holds a message to show or, for ChangePass, the reset
 * code, and is empty for every singleton state.
 */
package com.tallerel.intercom.session

sealed class SessionState(open val info: String){
    object InProcess : SessionState("")
    object Select : SessionState("")
    class LoginSuccess(override val info: String) : SessionState(info)
    class LoginFailed(override val info: String) : SessionState(info)
    object ResetPass : SessionState("")
    class ChangePass(override val info: String) : SessionState(info)
    object Create : SessionState("")
    object Done : SessionState("")
}
