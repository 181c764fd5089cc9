/*
 * Gives each ProductType its integer code, and because the when is exhaustive, a new enum constant
 * fails to compile until it is mapped here.
 */
package com.tallerel.toolssdk.open.extensions

import com.tallerel.toolssdk.open.model.ProductType

val ProductType.value : Int
    get() = when (this) {
        ProductType.BBB -> 1
        ProductType.BJB -> 2
        ProductType.WiFi -> 3
        ProductType.EYERIDE -> 4
        ProductType.SMARTCONTROLLER -> 5
        // Int.product turns -1 back into UNKNOWN.
        ProductType.UNKNOWN -> -1
    }
