/*
 * Creates the SDK's network stores lazily from one Context and builds user sessions from them.
 * Every store that needs authentication gets the same TokenNetworkDataStore instance, and the web
 * socket gets the same NotificationParser that is exposed publicly. Each call to userSession
 * creates a new UserSession, but all sessions reuse these store instances. Because it is a data
 * class, equality depends only on context.
 */
package com.tallerel.intercomsdk.internal

import android.content.Context
import com.tallerel.intercomsdk.internal.network.authFree.AuthFreeNetworkDataStore
import com.tallerel.intercomsdk.internal.network.call.CallNetworkDataStore
import com.tallerel.intercomsdk.internal.network.group.GroupNetworkDataStore
import com.tallerel.intercomsdk.internal.network.message.MessageNetworkDataStore
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.internal.network.user.UserNetworkDataStore
import com.tallerel.intercomsdk.internal.network.websocket.WebSocketNetwork
import com.tallerel.intercomsdk.open.UserSessionIO
import com.tallerel.intercomsdk.open.model.UserProfile
import io.reactivex.Single

internal data class DiContainer(
    val context: Context
) {
    /**
     * This is the only store built without the token store.
     */
    val authFreeNetwork by lazy { AuthFreeNetworkDataStore() }
    val tokenNetwork by lazy { TokenNetworkDataStore(context) }

    val notificationParser by lazy { NotificationParser() }
    private val socketNetwork by lazy { WebSocketNetwork(notificationParser, tokenNetwork) }

    private val userNetwork by lazy { UserNetworkDataStore(tokenNetwork) }
    private val groupNetwork by lazy { GroupNetworkDataStore(tokenNetwork) }
    private val messageNetwork by lazy { MessageNetworkDataStore(tokenNetwork) }
    private val callsNetwork by lazy { CallNetworkDataStore(tokenNetwork) }

    /**
     * With a null profile the current user is fetched first, and any error from getUser passes
     * through the returned Single; with a given profile the session is built at once, with no
     * network call.
     */
    fun userSession(user: UserProfile?): Single<UserSessionIO> =
        if (user == null) {
            userNetwork
                .getUser().flatMap {
                    Single.just(
                        UserSession(
                            it,
                            socketNetwork,
                            userNetwork,
                            groupNetwork,
                            messageNetwork,
                            callsNetwork
                        )
                    )
                }
        } else
            Single.just(UserSession(user, socketNetwork, userNetwork, groupNetwork, messageNetwork, callsNetwork))
}
