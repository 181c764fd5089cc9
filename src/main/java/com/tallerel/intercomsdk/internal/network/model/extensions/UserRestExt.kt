/*
 * Maps a network user to the public UserProfile, keeping id as it is and putting an empty string
 * in place of each null string.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.UserRest
import com.tallerel.intercomsdk.open.model.UserProfile

internal val UserRest.plain: UserProfile
    get() {
        // Groups and products go through their own plain mappings, and a null list becomes an
        // empty list.
        return UserProfile(
            id,
            first_name ?: "",
            last_name ?: "",
            email ?: "",
            phone ?: "",
            image ?: "",
            groups?.map { it.plain } ?: listOf(),
            products?.map { it.plain } ?: listOf(),
            contactsHash ?: ""
        )
    }
