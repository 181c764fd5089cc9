/*
 * Declares the Retrofit service for the user endpoints. Each method is one HTTP call that takes
 * the token string as the Authorization header and emits its response once through a Single.
 * UserNetworkDataStore builds this service and calls it.
 */
package com.tallerel.intercomsdk.internal.network.user

import com.tallerel.intercomsdk.internal.network.model.InviteInfoRest
import com.tallerel.intercomsdk.internal.network.model.UserRest
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

internal interface UserNetworkDataStoreIO {

    @FormUrlEncoded
    @POST("user/device")
    fun register(@Header("Authorization") token: String, @Field("device_id") device: String): Single<Unit>

    @FormUrlEncoded
    @POST("user/product")
    fun registerProduct(
        @Header("Authorization") token: String, @Field("type") type: Int, @Field("name") name: String
    ): Single<Unit>

    @GET("user/me/invite")
    fun appInvite(@Header("Authorization") token: String): Single<InviteInfoRest>

    @FormUrlEncoded
    @PUT("user/{user_id}")
    fun update(
        @Header("Authorization") token: String, @retrofit2.http.Path("user_id") userId: Int,
        @Field("password") pass: String?, @Field("first_name") firstName: String?,
        @Field("last_name") lastName: String?, @Field("phone") phone: String?
    ): Single<UserRest>

    /**
     * Uses the same path as the form update but sends a prebuilt body, such as the multipart image
     * form, with that body's own content type.
     */
    @PUT("user/{user_id}")
    fun update(
        @Header("Authorization") token: String, @retrofit2.http.Path("user_id") userId: Int, @Body body: RequestBody?
    ): Single<UserRest>

    @GET("user/me")
    fun user(@Header("Authorization") token: String): Single<UserRest>

    @GET("user/{user_id}")
    fun user(@Header("Authorization") token: String, @retrofit2.http.Path("user_id") userId: Int): Single<UserRest>

    /**
     * Posts to the same path that friends reads with GET.
     */
    @POST("user/friends")
    fun syncContacts(@Header("Authorization") token: String, @Body body: SyncContactsBody): Single<Unit>

    @GET("user/friends")
    fun friends(@Header("Authorization") token: String): Single<List<UserRest>>

}
