/*
 * Holds a nullable app string and a nullable invite string from JSON, both defaulting to empty.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class InviteInfoRest(
    @SerializedName("app") val app: String? = "",
    @SerializedName("invite") val invite: String? = ""
)
