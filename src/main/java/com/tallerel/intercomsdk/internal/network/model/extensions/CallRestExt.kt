/*
 * Maps a network call record to the public Call, converting its group and its users through their
 * plain extensions.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.CallRest
import com.tallerel.intercomsdk.open.model.Call

internal val CallRest.plain: Call
    get() {
        return Call(id, group.plain, users.map { it.plain })
    }
