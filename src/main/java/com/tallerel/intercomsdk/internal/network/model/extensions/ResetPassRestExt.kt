/*
 * Maps the password-reset response to the public ResetPass, using 600 when nextRequest is missing.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.ResetPassRest
import com.tallerel.intercomsdk.open.model.ResetPass

internal val ResetPassRest.plain: ResetPass
    get() {
        return ResetPass(nextRequest ?: 600)
    }
