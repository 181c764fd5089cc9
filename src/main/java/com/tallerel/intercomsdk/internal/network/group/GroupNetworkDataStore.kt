/*
 * Wraps the group endpoints, getting the auth token before every request and converting REST
 * responses to public models through plain. Updating a group takes two steps. First the name and
 * member ids go in one request. Then, only if image bytes are given, a second multipart request
 * sends the name again along with the JPEG image. All steps run inside one Single chain, so a
 * failure at any step ends the whole operation with that error.
 */
package com.tallerel.intercomsdk.internal.network.group

import com.tallerel.intercomsdk.internal.model.extensions.tokenValue
import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.GroupRest
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo

import io.reactivex.Single

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class GroupNetworkDataStore(
    private val token: TokenNetworkDataStore
) {

    /**
     * Created lazily, once per instance; its client adds no Authorization header.
     */
    private val network: GroupNetworkDataStoreIO by lazy {
        NetworkDataStoresManager(EmptyInterceptor()).store(GroupNetworkDataStoreIO::class.java)
    }

    /**
     * Returns the group unchanged when there is no image; otherwise uploads the image and returns
     * the group the server sends back.
     */
    private fun uploadImage(group: GroupRest, imageData: ByteArray?): Single<GroupRest> {
        if (imageData == null || imageData.isEmpty()) return Single.just(group)

        // A null group name is sent as an empty string; the image part always uses the same file
        // name and JPEG type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", group.name ?: "")
            .addFormDataPart(
                "image",
                "filename.jpeg",
                imageData.toRequestBody("image/jpeg".toMediaType())
            ).build()

        // Gets the token again instead of reusing the one from update.
        return token.token.runOnIoObsOnIo()
            .flatMap { network.updateGroup(it.tokenValue, group.id, body) }
    }

    fun update(
        group: Group,
        name: String,
        image: ByteArray?,
        users: List<UserProfile>?
    ): Single<Group> {
        // A null users list passes null ids on, while create always sends a list.
        return token.token.runOnIoObsOnIo()
            .flatMap { authToken ->
                network.updateGroup(authToken.tokenValue,
                    group.id,
                    name,
                    users?.map { it.id })
            }
            .flatMap { uploadImage(it, image) }
            .flatMap { Single.just(it.plain) }
    }

    fun create(name: String, users: List<UserProfile>): Single<Group> {
        return token.token.runOnIoObsOnIo()
            .flatMap { authToken ->
                network.createGroup(authToken.tokenValue,
                    name,
                    users.map { it.id })
            }
            .flatMap { Single.just(it.plain) }
    }

    fun deleteOrLeave(group: Group): Single<Unit> {
        return token.token.runOnIoObsOnIo()
            .flatMap { authToken ->
                network.delete(authToken.tokenValue, group.id)
            }
    }

    fun getGroupInfo(group: Group): Single<Group> {
        return token.token.runOnIoObsOnIo()
            .flatMap { authToken ->
                network.getGroupInfo(authToken.tokenValue, group.id)
            }
            .flatMap { Single.just(it.plain) }
    }

    fun inviteInfo(group: Group): Single<InviteInfo> {
        return token.token.runOnIoObsOnIo()
            .flatMap { authToken ->
                network.groupInvite(authToken.tokenValue, group.id)
            }
            .flatMap { Single.just(it.plain) }
    }

}
