/*
 * Maps a network group to the public Group, putting empty values in place of a null name, image or
 * user list.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.GroupRest
import com.tallerel.intercomsdk.open.model.Group

internal val GroupRest.plain: Group
    get() {
        return Group(id, name ?: "", image ?: "", owner, users?.map { it.plain } ?: listOf())
    }
