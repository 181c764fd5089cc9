/*
 * Exposes the calls that need no token: a password reset request and its confirmation, and a
 * signup request and its confirmation. Each call goes through one lazily created service whose
 * manager is given an EmptyInterceptor, and each is scheduled with runOnIoObsOnIo. Reset results
 * are mapped from network models to public models through plain. Signup calls return the service's
 * Single<Unit> unchanged.
 */
package com.tallerel.intercomsdk.internal.network.authFree

import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.open.model.ResetPass
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo

import io.reactivex.Single

class AuthFreeNetworkDataStore {

    private val network by lazy {
        NetworkDataStoresManager(EmptyInterceptor()).store(AuthFreeNetworkDataStoreIO::class.java)
    }

    fun resetRequest(email: String): Single<ResetPass> = network.reset(email)
            .runOnIoObsOnIo()
            .flatMap { Single.just(it.plain) }

    fun resetConfirm(code: String, pass: String): Single<UserProfile> = network.resetConfirm(code, pass)
            .runOnIoObsOnIo()
            .flatMap { Single.just(it.plain) }

    /**
     * Passes name before pass to match the parameter order of the service's signup method.
     */
    fun signupRequest(email: String, pass: String, name: String, code: String?) = network.signup(email, name, pass, code)
            .runOnIoObsOnIo()

    fun signupConfirm(code: String) = network.signupConfirm(code)
            .runOnIoObsOnIo()
}
