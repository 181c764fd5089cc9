/*
 * Models a product from JSON: an integer type code and a name.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class ProductRest(
    @SerializedName("type") val type: Int,
    @SerializedName("name") val name: String
)
