/*
 * The result of resetPass, carrying one integer, nextRequest.
 */
package com.tallerel.intercomsdk.open.model

data class ResetPass(
    val nextRequest: Int
)
