/*
 * Models a message read from JSON: owner and group are integer ids, and the JSON mapper parses the
 * date field into a java.util.Date.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class MessageRest(
    @SerializedName("id") val id: Int,
    @SerializedName("owner") val owner: Int,
    @SerializedName("group") val group: Int,
    @SerializedName("text") val text: String,
    @SerializedName("date") val date: Date
)
