/*
 * Binds one group to the group, message and call stores, so callers can run per-group operations
 * without passing the group each time. Every method forwards the current group value to one store
 * call and returns that call's result. Because group is a var, assigning it sends all later calls
 * to the new group.
 */
package com.tallerel.intercomsdk.internal

import com.tallerel.intercomsdk.internal.network.call.CallNetworkDataStore
import com.tallerel.intercomsdk.internal.network.group.GroupNetworkDataStore
import com.tallerel.intercomsdk.internal.network.message.MessageNetworkDataStore
import com.tallerel.intercomsdk.open.GroupIO
import com.tallerel.intercomsdk.open.model.Call
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.UserProfile
import io.reactivex.Single

internal class GroupCalls(
    private val groupNetwork: GroupNetworkDataStore,
    private val messageNetwork: MessageNetworkDataStore,
    private val callsNetwork: CallNetworkDataStore,
    override var group: Group
): GroupIO {
    override fun getInviteInfo(): Single<InviteInfo> =
        groupNetwork.inviteInfo(group)

    override fun deleteOrLeave() =
        groupNetwork.deleteOrLeave(group)

    override fun update(name: String, image: ByteArray?, users: List<UserProfile>?) =
        groupNetwork.update(group, name, image, users)

    override fun send(message: String) =
        messageNetwork.sendMessage(group, message)

    /**
     * The page number is passed through unchanged; this code does no paging of its own.
     */
    override fun messages(page: Int) =
        messageNetwork.getMessages(group, page)

    override fun joinCall() =
        callsNetwork.joinCall(group)

    /**
     * This call uses the given Call instead of the bound group.
     */
    override fun leftCall(call: Call) =
        callsNetwork.leftCall(call)
}
