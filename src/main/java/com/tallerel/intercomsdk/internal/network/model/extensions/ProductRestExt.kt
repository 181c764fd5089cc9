/*
 * Maps a network product to the public Product, resolving its raw type value to an
 * IntercomProductType.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.network.model.ProductRest
import com.tallerel.intercomsdk.open.model.IntercomProductType
import com.tallerel.intercomsdk.open.model.Product

internal val ProductRest.plain: Product
    get() {
        // Only a value equal to EyeRide's type gives EyeRide; any other value, including an
        // unknown or null one, becomes EyeDrive.
        return Product(
            type = if (this.type == IntercomProductType.EyeRide.type) IntercomProductType.EyeRide else IntercomProductType.EyeDrive,
            name = name
        )
    }
