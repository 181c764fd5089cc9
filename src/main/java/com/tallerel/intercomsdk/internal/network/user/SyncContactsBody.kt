/*
 * Request body for the contact sync, serialized by Gson into the info and contacts_hash fields.
 */
package com.tallerel.intercomsdk.internal.network.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class SyncContactsBody(
    @SerializedName("info") @Expose private val info: List<String>,
    @SerializedName("contacts_hash") @Expose private val contactsHash: String
)
