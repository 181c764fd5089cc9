/*
 * Models a group read from JSON: owner is an integer id, and name, image and users are nullable
 * with empty defaults in the Kotlin constructor.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class GroupRest(
    @SerializedName("id") val id: Int,
    @SerializedName("owner") val owner: Int,
    @SerializedName("name") val name: String? = "",
    @SerializedName("image") val image: String? = "",
    @SerializedName("users") val users: List<UserRest>? = listOf()
)
