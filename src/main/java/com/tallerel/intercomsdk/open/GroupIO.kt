/*
 * Declares the operations on one group: paging its messages, editing it, leaving it, joining and
 * leaving calls, sending text and getting invites. Each call returns an RxJava Single that emits
 * one result or an error.
 */
package com.tallerel.intercomsdk.open

import com.tallerel.intercomsdk.open.model.Call
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.intercomsdk.open.model.UserProfile

import io.reactivex.Single

interface GroupIO {
    /**
     * Group is an immutable data class, so changes arrive as new Group values, such as the one
     * update emits.
     */
    val group: Group

    // Operations
    fun messages(page: Int): Single<List<Message>>

    fun update(name: String, image: ByteArray?, users: List<UserProfile>?): Single<Group>

    fun deleteOrLeave(): Single<Unit>

    fun joinCall(): Single<Call>

    fun leftCall(call: Call): Single<Unit>

    fun send(message: String): Single<Message>

    // Invite
    fun getInviteInfo(): Single<InviteInfo>

}
