/*
 * Wraps the user endpoints in Rx Singles that first get the auth token from TokenNetworkDataStore
 * and send its tokenValue as the Authorization header. Network models are then mapped to public
 * models with plain.
 */
package com.tallerel.intercomsdk.internal.network.user

import com.tallerel.intercomsdk.internal.model.extensions.tokenValue
import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.UserRest
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class UserNetworkDataStore(
    private val token: TokenNetworkDataStore
) {

    /**
     * Built on first access and then shared by every call below.
     */
    private val network: UserNetworkDataStoreIO by lazy {
        NetworkDataStoresManager(EmptyInterceptor()).store(UserNetworkDataStoreIO::class.java)
    }

    /**
     * With no image, or an empty one, this makes no request and emits the given user. Otherwise it
     * sends a multipart PUT to that user's path, naming the image after the user returned by the
     * previous step.
     */
    private fun uploadImage(user: UserRest, imageData: ByteArray?): Single<UserRest> =
        if (imageData == null || imageData.isEmpty()) {
            Single.just(user)
        } else {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            body.addFormDataPart("name", user.first_name ?: "")
                .addFormDataPart("image", "filename.jpeg", RequestBody.create("image/jpeg".toMediaType(), imageData))
            token.token.runOnIoObsOnIo().flatMap { network.update(it.tokenValue, user.id, body.build()) }
        }

    fun getUser(): Single<UserProfile> = token.token.runOnIoObsOnIo()
        .flatMap { network.user(it.tokenValue) }.flatMap { Single.just(it.plain) }

    fun getInviteInfo(): Single<InviteInfo> = token.token.runOnIoObsOnIo()
        .flatMap { network.appInvite(it.tokenValue) }.flatMap { Single.just(it.plain) }

    /**
     * Runs three steps in order: the form PUT, then uploadImage on the user it returns, then
     * token.updateProfile with the final user before mapping it. A failure at any step ends the
     * chain with that error.
     */
    fun update(
        user: UserProfile, firstName: String, lastName: String?, phone: String?, pass: String?, image: ByteArray?
    ) = token.token.runOnIoObsOnIo()
        .flatMap { network.update(it.tokenValue, user.id, pass, firstName, lastName, phone) }
        .flatMap { uploadImage(it, image) }
        .flatMap { token.updateProfile(it); Single.just(it.plain) }

    /**
     * If the contacts list or the hash is empty, this emits Unit at once and neither fetches a
     * token nor calls the server.
     */
    fun syncContacts(info: List<String>, infoHash: String) =
        if (info.isEmpty() || infoHash.isEmpty()) Single.just(Unit) else token.token.runOnIoObsOnIo()
            .flatMap { network.syncContacts(it.tokenValue, SyncContactsBody(info, infoHash)) }

    fun getFriends() = token.token.runOnIoObsOnIo()
        .flatMap { network.friends(it.tokenValue) }.flatMap { Single.just(it.map { it.plain }) }

    fun getUser(id: Int) = token.token.runOnIoObsOnIo()
        .flatMap { network.user(it.tokenValue, id) }.flatMap { Single.just(it.plain) }

    /**
     * Subscribes here and discards both the result and any error, so the caller gets no signal of
     * success or failure.
     */
    fun register(device: String) {
        token.token.runOnIoObsOnIo().flatMap { network.register(it.tokenValue, device) }.subscribe({ }, { })
    }

    fun registerProduct(type: Int, name: String) {
        token.token.runOnIoObsOnIo().flatMap { network.registerProduct(it.tokenValue, type, name) }.subscribe({ }, { })
    }

}
