/*
 * Converts integer codes 1 to 5 into ProductType and reverses ProductType.value for those codes.
 */
package com.tallerel.toolssdk.open.extensions

import com.tallerel.toolssdk.open.model.ProductType

val Int.product : ProductType
    get() = when (this) {
        1 -> ProductType.BBB
        2 -> ProductType.BJB
        3 -> ProductType.WiFi
        4 -> ProductType.EYERIDE
        5 -> ProductType.SMARTCONTROLLER
        else -> ProductType.UNKNOWN
    }
