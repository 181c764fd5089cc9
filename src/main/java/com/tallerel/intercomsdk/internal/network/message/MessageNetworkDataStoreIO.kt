/*
 * Retrofit endpoints for posting one message to a group and reading a group's messages one page at
 * a time.
 */
package com.tallerel.intercomsdk.internal.network.message

import com.tallerel.intercomsdk.internal.network.model.MessagePageRest
import com.tallerel.intercomsdk.internal.network.model.MessageRest
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MessageNetworkDataStoreIO {

	@FormUrlEncoded
	@POST("group/{group_id}")
	fun sendMessage(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
		@Field("text") text: String,
	): Single<MessageRest>

	/**
	 * Callers that omit per get pages of 10 items, and page is passed through unchanged as a query
	 * parameter.
	 */
	@GET("group/{group_id}/messages")
	fun getMessages(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
		@Query("page") page: Int,
		@Query("per") per: Int = 10,
	): Single<MessagePageRest>
}
