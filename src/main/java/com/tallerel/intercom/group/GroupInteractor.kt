/*
 * Keeps the member list of the group currently selected in Shared, using the session in
 * Shared.userSession. Building it loads once and also follows the session's notifications,
 * reloading whenever one carries a Group with the selected id, until onDestroy clears that
 * subscription. Each load replaces the shared group and its IO handle and pushes the users into
 * contacts, which item reads by position. deleteUser writes the member list without that user
 * through the handle from the last load.
 */
package com.tallerel.intercom.group

import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.uiItems.contactView.addUserProfile
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class GroupInteractor {
    /**
     * Starts empty, so item gives null for every position before the first load arrives.
     */
    val contacts = BehaviorSubject.createDefault(emptyList<UserProfile>())

    /** The session's notifications are followed until the group screen is destroyed. */
    private val subscriptions = CompositeDisposable()

    init {
        reloadInfo()
        Shared.userSession?.apply {
            // Only a Group value whose id equals the selected group's id gets through, and errors
            // on the stream are dropped by the empty handler.
            notification?.filter {
                (it.value as? Group)?.id == Shared.selectedGroup?.id
            }?.subscribe({
                reloadInfo()
            }, {})?.let(subscriptions::add)
        }
    }

    fun onDestroy() = subscriptions.clear()

    fun isGroupOwner(): Boolean {
        // Compares the group's owner id with the signed-in profile's id, and two nulls also
        // compare equal.
        return Shared.selectedGroup?.owner == Shared.userSession?.profile?.id
    }

    fun item(position: Int): UserProfile? {
        val contacts = contacts.value ?: return null
        // A position at or past the end, such as 3 in a three-member list, gives null.
        return if (position < contacts.size) contacts[position] else null
    }

    fun deleteUser(user: UserProfile): Single<Unit> {
        val group = Shared.selectedGroup
        if (group != null) {
            val groupIO = Shared.selectedGroupIO
            if (groupIO != null) {
                // Keeps the group name, passes null as the second argument and sends the users
                // with a different id, then maps the result to Unit.
                return groupIO.update(group.name, null, group.users.filter { it.id != user.id }).flatMap { Single.just(Unit) }
            }
        }

        // Reached when no group or no group handle is currently selected.
        return Single.error(GenericDataException())
    }

    private fun reloadInfo() {
        // Returns without loading when no group is selected or no session exists.
        val selectedGroup = Shared.selectedGroup ?: return
        val userSession = Shared.userSession ?: return

        // Delivered on the main thread, where the members list reads contacts while it lays out.
        userSession.groupIO(selectedGroup).runOnIoObsOnMain().subscribe({ groupIO ->
            Shared.selectedGroup = groupIO.group
            Shared.selectedGroupIO = groupIO
            val users = groupIO.group.users
            // An owner gets addUserProfile appended, so 3 members become 4 rows with
            // addUserProfile last.
            contacts.onNext(if (isGroupOwner()) users + addUserProfile else users)
        }, {
            Timber.e(it.message ?: "")
        })
    }

}
