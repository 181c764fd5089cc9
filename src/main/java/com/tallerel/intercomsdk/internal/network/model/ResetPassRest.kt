/*
 * Wraps the nullable next_request value, which defaults to 600 in the Kotlin constructor.
 */
package com.tallerel.intercomsdk.internal.network.model

import com.google.gson.annotations.SerializedName

data class ResetPassRest(
    @SerializedName("next_request") val nextRequest: Int? = 600
)
