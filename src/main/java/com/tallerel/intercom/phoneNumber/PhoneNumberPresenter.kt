/*
 * Saves a phone number to the current session's profile, keeping the existing first name and
 * leaving the other fields null. It reports only success or failure, and fails with
 * GenericDataException when there is no session.
 */
package com.tallerel.intercom.phoneNumber

import com.tallerel.intercom.common.Shared
import com.tallerel.toolssdk.open.constants.GenericDataException
import io.reactivex.Single

class
PhoneNumberPresenter
{
    fun
    setPhone (
        number: String
    ): Single<Unit> =
        Shared.userSession?.run {
            // The returned profile is dropped and mapped to Unit.
            update(
                firstName = profile.firstName,
                lastName = null,
                phoneNum = number,
                password = null,
                profileImage = null
            ).flatMap { Single.just(Unit) }
        } ?: Single.error(GenericDataException())
}
