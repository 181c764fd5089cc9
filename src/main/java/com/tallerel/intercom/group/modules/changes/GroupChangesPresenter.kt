/*
 * Backs a group-editing screen by reading the selected group's name, icon and ownership from
 * Shared and seeding the inherited contact selection with the group's members. A picked image is
 * compressed in the background and kept in newImage. updateGroup then sends the name, the latest
 * image bytes and the selected contacts to selectedGroupIO, and stores the returned group back in
 * Shared.
 */
package com.tallerel.intercom.group.modules.changes

import android.content.Context
import android.net.Uri

import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.fileUtil.FileUtil
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListAdapter
import com.tallerel.toolssdk.open.constants.GenericDataException

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.size

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GroupChangesPresenter(private val context: Context): ContactsListAdapter() {

    val newImage: BehaviorSubject<ByteArray> = BehaviorSubject.create()

    fun getGroupName(): String = Shared.selectedGroup?.name ?: ""

    fun getGroupIcon(): String = Shared.selectedGroup?.image ?: ""

    fun isGroupOwner(): Boolean {
        return Shared.selectedGroup?.owner == (Shared.userSession?.profile?.id ?: false)
    }

    override fun reloadData(context: Context, isForced: Boolean) {
        // The members are set before super.reloadData so the reload sees them; with no selected
        // group the selection starts empty.
        selectedContacts = Shared.selectedGroup?.users ?: listOf()
        super.reloadData(context, isForced)
    }

    fun imageSelected(uri: Uri) {
        GlobalScope.launch {
            val imgFile = FileUtil.from(context, uri)
            val compressedImg = Compressor.compress(context, imgFile) {
                default()
                size(512_000) // 512kb
            }
            // This emits from the coroutine, so updateGroup sends an image only if this has run
            // first; otherwise newImage.value is null.
            newImage.onNext(compressedImg.readBytes())
        }
    }

    fun updateGroup(name: String): Single<Unit> {
        return Shared.selectedGroupIO?.update(name, newImage.value, selectedContacts)
            ?.flatMap {
                Shared.selectedGroup = it
                Single.just(Unit)
            }
            ?: Single.error(GenericDataException())
    }
}
