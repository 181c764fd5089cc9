/*
 * Holds a user as Gson decodes it from a network response, with each property bound to its JSON
 * key by @SerializedName.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every property except id may be null, so the plain mapping in UserRestExt turns null values into
 * empty strings and empty lists.
 */
data class UserRest(
    @SerializedName("id") val id: Int,
    @SerializedName("first_name") val first_name: String? = "",
    @SerializedName("last_name") val last_name: String? = "",
    @SerializedName("email") val email: String? = "",
    @SerializedName("phone") val phone: String? = "",
    @SerializedName("image") val image: String? = "",
    @SerializedName("groups") val groups: List<GroupRest>? = listOf(),
    @SerializedName("products") val products: List<ProductRest>? = listOf(),
    @SerializedName("contacts_hash") val contactsHash: String? = ""
)
