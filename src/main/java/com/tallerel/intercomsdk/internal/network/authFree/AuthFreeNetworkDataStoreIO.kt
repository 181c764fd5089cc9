/*
 * Declares the Retrofit service for the token-free endpoints. Each endpoint is a form-encoded POST
 * whose path is resolved against the base URL set in NetworkDataStoresManager. The signup
 * endpoints return Single<Unit>, so their response bodies are not read.
 */
package com.tallerel.intercomsdk.internal.network.authFree

import com.tallerel.intercomsdk.internal.network.model.ResetPassRest
import com.tallerel.intercomsdk.internal.network.model.UserRest

import io.reactivex.Single

import kotlin.Unit

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthFreeNetworkDataStoreIO {

    @FormUrlEncoded
    @POST("user/reset")
    fun reset(@Field("email") email: String): Single<ResetPassRest>

    @FormUrlEncoded
    @POST("user/reset/confirm")
    fun resetConfirm(@Field("code") code: String, @Field("password") password: String): Single<UserRest>

    @FormUrlEncoded
    @POST("user")
    fun signup(@Field("email") email: String, @Field("first_name") name: String,
               @Field("password") password: String, @Field("invitation_code") code: String?): Single<Unit>

    @FormUrlEncoded
    @POST("auth/confirm")
    fun signupConfirm(@Field("code") code: String): Single<Unit>
}
