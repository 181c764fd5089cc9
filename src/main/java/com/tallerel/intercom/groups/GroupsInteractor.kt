/*
 * Keeps the groups list and the active calls for the current user session in two BehaviorSubjects,
 * so subscribers always get the latest list. Construction seeds groups from the session profile,
 * fetches calls, and listens to session notifications, where any Group or Int value triggers
 * reloadData. reloadData refetches the profile, re-emits groups in descending id order, and
 * refetches calls. With no session, each load step is skipped and groups starts empty. deleteGroup
 * and registerDeviceToken hand their work to the session.
 */
package com.tallerel.intercom.groups

import com.tallerel.intercom.common.Shared
import com.tallerel.intercomsdk.open.model.Call
import com.tallerel.intercomsdk.open.model.Group
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.Task
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class GroupsInteractor {
    val groups: BehaviorSubject<List<Group>> = BehaviorSubject.create()
    val calls: BehaviorSubject<List<Call>> = BehaviorSubject.create()

    /** The session's notifications are followed until the groups screen is destroyed. */
    private val subscriptions = CompositeDisposable()

    init {
        val groups = Shared.userSession?.profile?.groups ?: listOf()
        // Sorted newest id first, the same as reloadData, so item(position) indexes stay stable
        // across reloads.
        val groupsSorted = groups.sortedByDescending {
            it.id
        }
        this.groups.onNext(groupsSorted)
        this.reloadActiveCalls()

        Shared.userSession?.notification?.run {
            this.filter {
                it.value is Group || it.value is Int
            }.subscribe(
                {    // an update in the groups profile
                    this@GroupsInteractor.reloadData()
                },
                {}
            ).let(subscriptions::add)
        }
    }

    fun onDestroy() = subscriptions.clear()

    fun item(position: Int): Group? {
        // Any position at or past the current size gives null, and so does every position before
        // groups has a value, since the count falls back to 0.
        return if (position < (this.groups.value?.count() ?: 0)) {
            this.groups.value?.get(position)
        } else {
            null
        }
    }

    fun reloadData() {
        Shared.userSession?.reloadProfile()?.run {
            this.subscribe(
                {
                    this@GroupsInteractor.groups.onNext(
                        it.groups.sortedByDescending { group ->
                            group.id
                        }
                    )
                },
                {
                    // A failed reload keeps the groups shown, and ends the loading state.
                    this@GroupsInteractor.groups.onNext(this@GroupsInteractor.groups.value ?: listOf())
                }
            )
        }

        this.reloadActiveCalls()
    }

    fun registerDeviceToken(): Task<String> {
        // The session registers the token only when the task succeeds with a non-null result, and
        // the Task itself is returned for callers to observe.
        return FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.run {
                    Shared.userSession?.registerDevice(this)
                }
            }
        }
    }

    fun deleteGroup(groupInfo: Group?): Single<Unit> {
        // A null group, or no session, gives an immediate Single of Unit, so nothing is deleted or
        // left.
        return groupInfo?.run {
            Shared.userSession?.groupIO(this)?.flatMap { groupIO ->
                groupIO.deleteOrLeave()
            }
        } ?: Single.just(Unit)
    }

    private fun reloadActiveCalls() {
        // Errors are ignored, so calls keeps its last list.
        Shared.userSession?.existingCalls()?.run {
            this.subscribe(
                {
                    this@GroupsInteractor.calls.onNext(it)
                },
                {

                }
            )
        }
    }
}
