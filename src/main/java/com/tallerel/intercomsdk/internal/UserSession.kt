/*
 * Runs a signed-in user's session on top of the network data stores. At construction it relays the
 * web socket's connection states and notifications into its own subjects, then opens the socket.
 * Profile-changing calls write the server's fresh user back into the mutable profile. Group calls
 * wrap the returned group in a GroupCalls that shares this session's stores, and the other calls
 * delegate directly.
 */
package com.tallerel.intercomsdk.internal

import com.tallerel.intercomsdk.internal.network.call.CallNetworkDataStore
import com.tallerel.intercomsdk.internal.network.group.GroupNetworkDataStore
import com.tallerel.intercomsdk.internal.network.message.MessageNetworkDataStore
import com.tallerel.intercomsdk.internal.network.user.UserNetworkDataStore
import com.tallerel.intercomsdk.internal.network.websocket.WebSocketNetwork
import com.tallerel.intercomsdk.open.GroupIO
import com.tallerel.intercomsdk.open.UserSessionIO
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.IntercomProductType
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.Notification
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

internal class UserSession(
        override var profile: UserProfile,
        socketNetwork: WebSocketNetwork,
        private val userNetwork: UserNetworkDataStore,
        private val groupNetwork: GroupNetworkDataStore,
        private val messageNetwork: MessageNetworkDataStore,
        private val callsNetwork: CallNetworkDataStore
) : UserSessionIO {

    /**
     * PublishSubject only passes on events emitted after a subscriber joins, so relayed
     * notifications are never replayed to late subscribers.
     */
    override val notification: PublishSubject<Notification<*>> by lazy { PublishSubject.create<Notification<*>>() }
    override val connectionInfo: PublishSubject<ConnectionState> by lazy { PublishSubject.create<ConnectionState>() }

    /**
     * Both relays are subscribed before connect(), so states and notifications from the start of
     * the connection still reach the subjects.
     */
    init {
        socketNetwork.connectionInfo.runOnIoObsOnIo().subscribe {
            connectionInfo.onNext(it)
        }
        socketNetwork.notification.runOnIoObsOnIo().subscribe {
            notification.onNext(it)
        }
        socketNetwork.connect()
    }

    override fun getInviteInfo(): Single<InviteInfo> =
        userNetwork.getInviteInfo()

    override fun registerDevice(token: String) {
        userNetwork.register(token)
    }

    override fun registerProduct(type: IntercomProductType, name: String) =
            userNetwork.registerProduct(type.type, name)

    /**
     * Profile is replaced only when the fetch succeeds, and an error leaves the previous profile
     * in place.
     */
    override fun reloadProfile() = userNetwork.getUser()
            .doOnSuccess { profile = it }

    /**
     * The update call receives profile as it is when update is invoked. Its own result is
     * discarded, and a fresh getUser supplies the profile that is stored back.
     */
    override fun update(firstName: String, lastName: String?, phone: String?, pass: String?, image: ByteArray?) =
            userNetwork.update(profile, firstName, lastName, phone, pass, image).flatMap { userNetwork.getUser() }
                    .doOnSuccess { profile = it }

    /**
     * The cast makes the Single typed as Single<GroupIO>, and groupIO below builds it the same way
     * from the fetched group info.
     */
    override fun createGroup(name: String, users: List<UserProfile>) = groupNetwork.create(name, users).flatMap {
        Single.just(
                GroupCalls(groupNetwork, messageNetwork, callsNetwork, it) as GroupIO)
    }

    override fun groupIO(group: Group) = groupNetwork.getGroupInfo(group).flatMap {
        Single.just(
                GroupCalls(groupNetwork, messageNetwork, callsNetwork, it) as GroupIO)
    }

    override fun getFriends() = userNetwork.getFriends()

    /**
     * Emits the friend list fetched after the sync succeeds, not the sync's own result.
     */
    override fun syncContacts(info: List<String>, infoHash: String) =
            userNetwork.syncContacts(info, infoHash)
                    .flatMap { getFriends() }

    override fun user(id: Int) = userNetwork.getUser(id)

    override fun existingCalls() = callsNetwork.listCalls()
}
