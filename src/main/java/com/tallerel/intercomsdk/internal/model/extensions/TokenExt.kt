/*
 * Adds an inclusive expiry check and an authorization header value to Token.
 */
package com.tallerel.intercomsdk.internal.model.extensions

import com.tallerel.intercomsdk.internal.model.Token

import java.util.Date

fun Token.isValid() = this.expires >= Date()

/**
 * For access "abc" this yields "Bearer abc".
 */
val Token.tokenValue: String get() = "Bearer $access"
