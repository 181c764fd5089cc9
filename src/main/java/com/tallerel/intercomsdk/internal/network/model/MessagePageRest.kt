/*
 * Models one page of messages from JSON: paging metadata plus a nullable item list that defaults
 * to empty.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class MessagePageRest(
    @SerializedName("metadata") val metadata: PageMetadataRest,
    @SerializedName("items") val items: List<MessageRest>? = listOf()
)
