package com.tallerel.intercom.groups.modules.createGroup

import com.tallerel.intercom.common.Shared
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.constants.GenericDataException

import io.reactivex.Single

/**
 * An interactor responsible for creating a group
 */
class CreateGroupInteractor {

    /**
     * Creates a group with chat features given with a [name], [image] and list of [contacts]
     */
    fun createGroup(name: String, image: ByteArray?, contacts: List<UserProfile>): Single<Group> {
        // With no user session this fails with GenericDataException; otherwise the group is
        // created with its members first, then updated to set its name and image.
        return Shared.userSession?.let { session ->
            session.createGroup(name, contacts)
                .flatMap { it.update(name, image, null) }
        } ?: Single.error(GenericDataException())
    }

}
