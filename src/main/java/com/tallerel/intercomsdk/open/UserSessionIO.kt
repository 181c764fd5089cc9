/*
 * Describes a logged-in user's session. It exposes two PublishSubject streams, for connection
 * state and for notifications, and the user's profile. Single-returning calls cover existing
 * calls, groups, profile edits, friends, contacts and invites.
 */
package com.tallerel.intercomsdk.open

import com.tallerel.intercomsdk.open.model.Call
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.IntercomProductType
import com.tallerel.intercomsdk.open.model.InviteInfo
import com.tallerel.intercomsdk.open.model.Notification
import com.tallerel.intercomsdk.open.model.UserProfile

import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

interface UserSessionIO {
    /**
     * A PublishSubject replays nothing, so subscribe early; a late subscriber sees only the next
     * state change.
     */
    val connectionInfo: PublishSubject<ConnectionState>

    val notification: PublishSubject<Notification<*>>


    // Profile
    val profile: UserProfile

    fun existingCalls(): Single<List<Call>>

    fun reloadProfile(): Single<UserProfile>

    /**
     * Turns plain Group data into a GroupIO, the object that performs that group's operations.
     */
    fun groupIO(group: Group): Single<GroupIO>

    fun createGroup(name: String, users: List<UserProfile>): Single<GroupIO>

    fun update(firstName: String,
               lastName: String?,
               phoneNum: String?,
               password: String?,
               profileImage: ByteArray?): Single<UserProfile>

    /**
     * Returns nothing, so callers cannot observe this call's completion or errors; registerProduct
     * behaves the same.
     */
    fun registerDevice(token: String)

    fun registerProduct(type: IntercomProductType, name: String)


    // Users
    fun getFriends(): Single<List<UserProfile>>

    /**
     * Takes a list of strings plus a hash the caller supplies and emits the matching user
     * profiles.
     */
    fun syncContacts(info: List<String>, infoHash: String): Single<List<UserProfile>>

    fun user(id: Int): Single<UserProfile>

    // Invite
    fun getInviteInfo(): Single<InviteInfo>
}
