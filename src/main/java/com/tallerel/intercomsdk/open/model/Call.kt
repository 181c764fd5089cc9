/*
 * Holds a call's id, the group it belongs to and its users.
 */
package com.tallerel.intercomsdk.open.model

data class Call(
    val id: Int,
    val group: Group,
    val users: List<UserProfile>
)
