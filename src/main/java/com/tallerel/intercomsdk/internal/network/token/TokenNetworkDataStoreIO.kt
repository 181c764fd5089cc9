/*
 * Retrofit declarations for the three token endpoints. Login credentials are not parameters here,
 * because the store's interceptor supplies them.
 */
package com.tallerel.intercomsdk.internal.network.token

import com.tallerel.intercomsdk.internal.network.model.TokenRest

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

internal interface TokenNetworkDataStoreIO {
    @GET("auth/login")
    fun authorize(): Single<TokenRest>

    @FormUrlEncoded
    @POST("auth/login_google")
    fun authorizeGoogle(@Field("token") token: String): Single<TokenRest>

    @FormUrlEncoded
    @POST("auth/token")
    fun refresh(@Field("renew_token") token: String): Single<TokenRest>
}
