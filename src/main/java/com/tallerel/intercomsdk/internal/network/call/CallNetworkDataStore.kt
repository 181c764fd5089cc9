/*
 * Wraps the call endpoints so that each operation first gets the auth token from
 * TokenNetworkDataStore. It then sends the request with that token as the Authorization header.
 * Where a body comes back, it is converted to the public Call model through plain.
 */
package com.tallerel.intercomsdk.internal.network.call

import com.tallerel.intercomsdk.internal.model.extensions.tokenValue
import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.open.model.Call
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo

import io.reactivex.Single

internal class CallNetworkDataStore(
    private val token: TokenNetworkDataStore
) {

    /**
     * Built on first use; its client adds no auth, so the token is passed explicitly on each
     * request.
     */
    private val network: CallNetworkDataStoreIO by lazy {
        NetworkDataStoresManager(EmptyInterceptor()).store(CallNetworkDataStoreIO::class.java)
    }

    fun listCalls(): Single<List<Call>> {
        return token.token.runOnIoObsOnIo()
            .flatMap { network.listCalls(it.tokenValue) }
            .flatMap { calls -> Single.just(calls.map { it.plain }) }
    }

    fun joinCall(group: Group): Single<Call> {
        return token.token.runOnIoObsOnIo()
            .flatMap { network.joinCall(it.tokenValue, group.id) }
            .flatMap { Single.just(it.plain) }
    }

    /**
     * Returns the server's Unit result as it is, with no model conversion.
     */
    fun leftCall(call: Call): Single<Unit> {
        return token.token.runOnIoObsOnIo()
            .flatMap { network.leftCall(it.tokenValue, call.id) }
    }
}
