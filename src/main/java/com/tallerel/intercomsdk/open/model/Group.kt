/*
 * Holds a group's id, name, image string, Int owner and member profiles.
 */
package com.tallerel.intercomsdk.open.model

data class Group(
    val id: Int,
    val name: String,
    val image: String,
    val owner: Int,
    val users: List<UserProfile>
)
