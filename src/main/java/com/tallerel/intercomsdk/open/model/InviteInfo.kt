/*
 * Holds a pair of URLs, one for the app and one for invites.
 */
package com.tallerel.intercomsdk.open.model

data class InviteInfo(
    val appURL: String,
    val inviteURL: String
)
