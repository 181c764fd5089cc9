/*
 * String helpers: an email check that rejects empty input, and removal of every whitespace
 * character.
 */
package com.tallerel.intercom.common.extensions

import android.util.Patterns

fun String.isValidEmail(): Boolean {
    return this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String.removeSpaces(): String {
        return this.filterNot { it.isWhitespace() }
    }
