/*
 * Product kinds whose integer codes come from explicit mappings rather than from ordinals.
 */
package com.tallerel.toolssdk.open.model

enum class ProductType {
        BBB,
        BJB,
        WiFi,
        EYERIDE,
        SMARTCONTROLLER,
        UNKNOWN
}
