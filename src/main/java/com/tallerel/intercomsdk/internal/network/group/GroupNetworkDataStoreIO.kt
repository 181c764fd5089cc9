/*
 * Declares the Retrofit endpoints for a group: reading, creating, updating and deleting it, and
 * fetching its invite info. Each call takes the raw Authorization header value, plus the group id
 * in the path where there is one, and emits its result once as an RxJava Single.
 */
package com.tallerel.intercomsdk.internal.network.group

import com.tallerel.intercomsdk.internal.network.model.GroupRest
import com.tallerel.intercomsdk.internal.network.model.InviteInfoRest
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

internal interface GroupNetworkDataStoreIO {

	@GET("group/{group_id}")
	fun getGroupInfo(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
	): Single<GroupRest>

	@POST("group")
	@FormUrlEncoded
	fun createGroup(
		@Header("Authorization") token: String,
		@Field("name") name: String,
		@Field("users") users: List<Int>? = null,
	): Single<GroupRest>

	/**
	 * This is the form-encoded update. A null users list is left out of the form, while each id in
	 * a non-null list becomes its own users field.
	 */
	@PUT("group/{group_id}")
	@FormUrlEncoded
	fun updateGroup(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
		@Field("name") name: String,
		@Field("users") users: List<Int>? = null,
	): Single<GroupRest>

	/**
	 * This overload uses the same path as the form update, but the caller supplies the whole
	 * request body, so the content type and encoding come from that RequestBody.
	 */
	@PUT("group/{group_id}")
	fun updateGroup(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
		@Body body: RequestBody,
	): Single<GroupRest>

	@GET("group/{group_id}/invite")
	fun groupInvite(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
	): Single<InviteInfoRest>

	@DELETE("group/{group_id}")
	fun delete(
		@Header("Authorization") token: String,
		@Path("group_id") groupId: Int,
	): Single<Unit>
}
