/*
 * Maps the JSON keys token, refresh_token and expire_in to access, refresh and expires; only user
 * is mutable.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class TokenRest(
    @SerializedName("token") val access: String,
    @SerializedName("refresh_token") val refresh: String,
    @SerializedName("expire_in") val expires: Int,
    @SerializedName("user") var user: UserRest
)
