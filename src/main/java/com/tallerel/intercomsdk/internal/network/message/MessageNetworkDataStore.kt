/*
 * Sends a group's messages and pages through them. Each call first obtains a token and then issues
 * the matching request with that token's value. Outgoing text is AES-encrypted through Crypto
 * before sending, and responses are turned into public Message models through plain.
 */
package com.tallerel.intercomsdk.internal.network.message

import com.tallerel.intercomsdk.internal.crypto.Crypto
import com.tallerel.intercomsdk.internal.model.extensions.tokenValue
import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import io.reactivex.Single

internal class MessageNetworkDataStore(private val token: TokenNetworkDataStore) {

	/**
	 * The client is built on first use, then reused by every call on this instance.
	 */
	private val network: MessageNetworkDataStoreIO by lazy {
		NetworkDataStoresManager(EmptyInterceptor()).store(MessageNetworkDataStoreIO::class.java)
	}

	fun sendMessage(group: Group, text: String): Single<Message> =
		token.token.runOnIoObsOnIo()
			.flatMap { network.sendMessage(it.tokenValue, group.id, Crypto.aesEncrypt(text)) }
			.flatMap { Single.just(it.plain) }

	/**
	 * A null items list in the returned page yields an empty list rather than an error.
	 */
	fun getMessages(group: Group, page: Int): Single<List<Message>> =
		token.token.runOnIoObsOnIo()
			.flatMap { network.getMessages(it.tokenValue, group.id, page) }
			.flatMap { Single.just(it.items.orEmpty().map { message -> message.plain }) }
}
