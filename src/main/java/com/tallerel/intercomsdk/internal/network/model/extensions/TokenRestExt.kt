/*
 * Builds the internal Token from a token response, turning its relative expiry into an absolute
 * time.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.model.Token
import com.tallerel.intercomsdk.internal.network.model.TokenRest
import java.util.Calendar
import java.util.Date

internal val TokenRest.plain: Token
    get() {
        // expires is added to the current time as seconds, so 3600 gives an expiry one hour from
        // now; the user is mapped through its plain extension.
        return Calendar.getInstance().let {
            it.time = Date()
            it.add(Calendar.SECOND, expires)
            Token(access, refresh, user.plain, it.time)
        }
    }
