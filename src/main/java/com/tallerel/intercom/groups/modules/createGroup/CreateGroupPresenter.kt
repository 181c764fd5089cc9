/*
 * Drives group creation from the contacts list. onCreate checks the name and the selected
 * contacts, sets contactsViewState to LOADING, and passes the name, the latest image and the
 * selection to CreateGroupInteractor. It sets DONE again whether creation succeeds or fails.
 * imageSelected compresses a picked picture in the background and publishes its bytes on
 * groupImage. onCreate reads that value only at the moment it is called.
 */
package com.tallerel.intercom.groups.modules.createGroup

import android.content.Context
import android.net.Uri

import com.tallerel.intercom.common.fileUtil.FileUtil
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListAdapter
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListViewState
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.size

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * [ContactsListAdapter] responsible for creating group
 */
class CreateGroupPresenter(private val context: Context) : ContactsListAdapter() {

    private val interactor: CreateGroupInteractor by lazy { CreateGroupInteractor() }

    /**
     * Has no value until an image is selected, so onCreate then passes a null image.
     */
    val groupImage = BehaviorSubject.create<ByteArray?>()

    /**
     * Method responsible for request group creation
     * @param groupName the name of the group to create
     * @return A [Single]
     */
    fun onCreate(groupName: String) : Single<Unit> {
        // A blank name or an empty selection fails at once with GenericDataException, and the view
        // state stays unchanged.
        return if (groupName.isNotEmpty() && selectedContacts.isNotEmpty()) {
            contactsViewState.onNext(ContactsListViewState.LOADING)
            interactor.createGroup(groupName, groupImage.value, selectedContacts).runOnIoObsOnMain()
                .doOnSuccess { contactsViewState.onNext(ContactsListViewState.DONE) }
                .doOnError { contactsViewState.onNext(ContactsListViewState.DONE)}
                .flatMap { Single.just(Unit) }
        } else {
            Single.error(GenericDataException())
        }
    }

    /**
     * Method responsible for compressing and updating group image
     */
    fun imageSelected(uri: Uri) {
        // Compressor.compress suspends, so it runs in a coroutine and does not block the caller.
        GlobalScope.launch {
            groupImage.onNext(
                Compressor.compress(this@CreateGroupPresenter.context, FileUtil.from(this@CreateGroupPresenter.context, uri)) {
                    default()
                    // Compressor's size constraint limits the output file to about 512,000 bytes.
                    size(512_000)
                }.readBytes())
        }
    }

}
