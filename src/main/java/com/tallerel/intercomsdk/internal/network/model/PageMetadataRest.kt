/*
 * Holds paging info from JSON: the total, per and page values as plain integers.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class PageMetadataRest(
    @SerializedName("total") val total: Int,
    @SerializedName("per") val per: Int,
    @SerializedName("page") val page: Int,
)
