/*
 * Pairs a type string with a payload of generic type T.
 */
package com.tallerel.intercomsdk.open.model

data class Notification<T>(
    val type: String,
    val value: T
)
