/*
 * Feeds contact rows from Shared.contactsFound into a RecyclerView and tracks which contacts the
 * user has checked. reloadData sets contactsViewState to LOADING and asks Shared to sync, and the
 * next contactsFound update sets DONE and redraws the list. Each bound row reports its checkbox
 * changes back through itemSelected.
 */
package com.tallerel.intercom.common.uiItems.contactsList

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.uiItems.contactView.ContactViewHolder
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

import io.reactivex.subjects.BehaviorSubject

open class ContactsListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val contactsViewState = BehaviorSubject.create<ContactsListViewState>()
    internal var selectedContacts = listOf<UserProfile>()

    init {

        // skip(1) drops the first value delivered, so only a later update counts as the end of a
        // load.
        Shared.contactsFound.runOnIoObsOnMain().skip(1).subscribe {
            contactsViewState.onNext(ContactsListViewState.DONE)
            notifyDataSetChanged()
        }
    }

    open fun reloadData(context: Context, isForced: Boolean) {
        // Avoids a repeated LOADING emission when a reload starts while one is still pending.
        if (contactsViewState.value != ContactsListViewState.LOADING) {
            contactsViewState.onNext(ContactsListViewState.LOADING)
        }
        Shared.syncContacts(context, isForced)
    }

    internal open fun itemSelected(isChecked: Boolean, user: UserProfile?) {
        if(user == null) return

        selectedContacts = if (isChecked) {
            // Matching is by id. Example: [1] plus 2 gives [1, 2], adding 2 again keeps [1, 2],
            // and unchecking 1 gives [2].
            if (selectedContacts.find { it.id == user.id } != null) return
            selectedContacts.toMutableList().apply {
                add(user)
            }
        } else {
            selectedContacts.filter { it.id != user.id }
        }
    }

    override fun getItemCount() = Shared.contactsFound.value?.size ?: 0
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return ContactViewHolder.instantiate(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Shared.contactsFound.value?.get(position)?.let { user ->
            (holder as ContactViewHolder).apply {
                userInfo = user
                setSelected(selectedContacts.find { it.id == user.id } != null)
                isSelected().runOnIoObsOnMain().subscribe {
                    itemSelected(it, userInfo)
                }
            }
        }
    }
}
