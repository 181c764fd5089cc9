/*
 * Declares the Retrofit endpoints for calls; each takes the token as its Authorization header and
 * returns a single RxJava result.
 */
package com.tallerel.intercomsdk.internal.network.call

import com.tallerel.intercomsdk.internal.network.model.CallRest

import io.reactivex.Single

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface CallNetworkDataStoreIO {

    @GET("call")
    fun listCalls(
        @Header("Authorization") token: String
    ): Single<List<CallRest>>

    /**
     * Sends the group id as a form-encoded group_id field in the request body.
     */
    @FormUrlEncoded
    @POST("call")
    fun joinCall(
        @Header("Authorization") token: String,
        @Field("group_id") groupId: Int
    ): Single<CallRest>

    /**
     * The call id fills the path segment.
     */
    @DELETE("call/{call_id}")
    fun leftCall(
        @Header("Authorization") token: String,
        @Path("call_id") callId: Int
    ): Single<Unit>
}
