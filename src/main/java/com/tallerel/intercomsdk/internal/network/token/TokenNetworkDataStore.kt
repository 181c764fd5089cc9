/*
 * Manages the session token. The two login calls save the returned token in secure preferences and
 * cache it in memory. The token property returns the cached value, or refreshes it through the
 * network store. A new instance starts with no cached token, so tryAutologin or a login must run
 * before token can succeed. logout clears both the preferences and the cache.
 */
package com.tallerel.intercomsdk.internal.network.token

import android.content.Context
import android.util.Log

import com.tallerel.intercomsdk.internal.model.Token
import com.tallerel.intercomsdk.internal.model.extensions.isValid
import com.tallerel.intercomsdk.internal.network.NetworkDataStoresManager
import com.tallerel.intercomsdk.internal.network.authInterceptor.BasicInterceptor
import com.tallerel.intercomsdk.internal.network.authInterceptor.EmptyInterceptor
import com.tallerel.intercomsdk.internal.network.model.TokenRest
import com.tallerel.intercomsdk.internal.network.model.UserRest
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.toolssdk.open.constants.NoTokenExists
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.google.gson.Gson
import com.securepreferences.SecurePreferences

import io.reactivex.Single
import java.util.Date

internal class TokenNetworkDataStore(context: Context) {
    private val gson: Gson by lazy {
        Gson()
    }

    private val securePrefs: SecurePreferences by lazy {
        SecurePreferences(context)
    }

    /**
     * Built by whichever login call ran last, so later refreshes reuse that call's interceptor.
     */
    private lateinit var network: TokenNetworkDataStoreIO

    /**
     * Stays null until tryAutologin or storeToken sets it; while it is null, token fails with
     * NoTokenExists.
     */
    private var myToken: Token? = null

    // Returns the cached token, refreshing it through the renew token once it is no longer valid
    val token: Single<Token>
        get() {
            return if (myToken != null) {
                if (myToken!!.isValid()) {
                    Single.just(myToken)
                } else {
                    // This happens after tryAutologin, when no login call has built a store, so
                    // the refresh uses an EmptyInterceptor.
                    if (!this::network.isInitialized) {
                        network =
                            NetworkDataStoresManager(EmptyInterceptor()).store(TokenNetworkDataStoreIO::class.java)
                    }
                    // storeToken overwrites both the cache and the preferences with the refreshed
                    // token.
                    network.refresh(myToken!!.renew)
                        .runOnIoObsOnIo()
                        .doOnSuccess { storeToken(it) }
                        .flatMap { Single.just(it.plain) }
                }
            } else {
                Single.error(NoTokenExists())
            }
        }

    fun tryAutologin(): Single<Token> {
        // An empty string means nothing was ever stored or logout cleared it.
        val myTokenStr = securePrefs.getString("tokenObject", "") ?: ""
        if (myTokenStr.isEmpty()) {
            return Single.error(NoTokenExists())
        }
        // A parse failure is reported as NoTokenExists rather than as the parse exception.
        try {
            val tokenObject = gson.fromJson(myTokenStr, TokenRest::class.java)
            // expire_in counts from when the token was issued, so the stored expiry is kept.
            myToken = tokenObject.plain.copy(expires = Date(securePrefs.getLong("tokenExpires", 0)))
        } catch (e: Exception) {
            return Single.error(NoTokenExists())
        }
        // Going through token means a stored token that is no longer valid is refreshed before it
        // is returned.
        return token;
    }

    fun authorize(username: String, password: String) =
        NetworkDataStoresManager(BasicInterceptor(username, password))
            .store(TokenNetworkDataStoreIO::class.java)
            .apply { network = this }
            .authorize()
            .runOnIoObsOnIo()
            .doOnSuccess { storeToken(it) }
            .flatMap { Single.just(it.plain) }


    fun authorizeGoogle(idToken: String) =
        NetworkDataStoresManager(EmptyInterceptor())
            .store(TokenNetworkDataStoreIO::class.java)
            .apply { network = this }
            .authorizeGoogle(idToken)
            .runOnIoObsOnIo()
            .doOnSuccess { storeToken(it) }
            .flatMap { Single.just(it.plain) }

    /**
     * Does nothing when no token is stored. Parse or storage errors are only logged, so callers
     * get no failure signal.
     */
    fun updateProfile(profile: UserRest) {
        val myTokenStr = securePrefs.getString("tokenObject", "") ?: ""
        if (myTokenStr.isEmpty()) {
            return
        }
        try {
            val tokenObject = gson.fromJson(myTokenStr, TokenRest::class.java)
            tokenObject.user = profile
            // The old stored expiry is passed on, so a profile change does not extend the token's
            // lifetime.
            storeToken(tokenObject, Date(securePrefs.getLong("tokenExpires", 0)))
        } catch (e: Exception) {
            Log.e("updateProfile", e.message ?: "")
        }
    }

    /**
     * This clears every key in these preferences, not just tokenObject, and the cached token.
     */
    fun logout() = securePrefs.edit().clear().commit().also { myToken = null }

    /**
     * commit writes synchronously, so the preferences are updated before the Single that called
     * this emits.
     */
    private fun storeToken(tokenObject: TokenRest, expires: Date = tokenObject.plain.expires) {
        myToken = tokenObject.plain.copy(expires = expires)
        securePrefs.edit().putString("tokenObject", gson.toJson(tokenObject))
            .putLong("tokenExpires", expires.time).commit()
    }
}
