/*
 * Closed set of product kinds, each carrying an internal integer code.
 */
package com.tallerel.intercomsdk.open.model

sealed class IntercomProductType(internal val type: Int) {
    object EyeRide : IntercomProductType(1)
    object EyeDrive : IntercomProductType(2)
}
