/*
 * Pairs an IntercomProductType with a name, matching registerProduct's two arguments.
 */
package com.tallerel.intercomsdk.open.model

data class Product(
    val type: IntercomProductType,
    val name: String
)
