/*
 * Models a call read from JSON: its id, its group and its users.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class CallRest(
    @SerializedName("id") val id: Int,
    @SerializedName("group") val group: GroupRest,
    @SerializedName("users") val users: List<UserRest>
)
