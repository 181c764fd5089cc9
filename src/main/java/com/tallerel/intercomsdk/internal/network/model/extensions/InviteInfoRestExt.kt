/*
 * Maps network invite info to the public InviteInfo, using empty strings when app or invite is
 * null.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.InviteInfoRest
import com.tallerel.intercomsdk.open.model.InviteInfo

internal val InviteInfoRest.plain: InviteInfo
    get() {
        return InviteInfo(app ?: "", invite ?: "")
    }
