/*
 * Bundles access and renew strings with a user profile and an expiry date; only user can be
 * reassigned.
 */
package com.tallerel.intercomsdk.internal.model

import com.tallerel.intercomsdk.open.model.UserProfile

import java.util.Date

data class Token(val access: String, val renew: String,
                 var user: UserProfile, val expires: Date)
