/*
 * Classifies a device name string into ProductType by case-insensitive substring matching.
 */
package com.tallerel.toolssdk.open.extensions

import com.tallerel.toolssdk.open.model.ProductType

/**
 * True for any name that matches one of the substrings below.
 */
fun String.isEyelightDevice() : Boolean =
    getEyelightDevice() != ProductType.UNKNOWN

/**
 * Checks run top to bottom and the first match wins, so "EyeDrive SmartController" gives BBB, not
 * SMARTCONTROLLER.
 */
fun String.getEyelightDevice() : ProductType =
    when {
        this.contains(other = "eyedrive", ignoreCase = true) -> ProductType.BBB
        this.contains(other = "eyejedi", ignoreCase = true) -> ProductType.BJB
        this.contains(other = "SmartController", ignoreCase = true) -> ProductType.SMARTCONTROLLER
        this.contains(other = "eyeride", ignoreCase = true) -> ProductType.EYERIDE
        // Either "ZL-RELAY" or "EL-CAM" maps to WiFi.
        this.contains(other = "ZL-RELAY", ignoreCase = true) || this.contains(other = "EL-CAM", ignoreCase = true) -> ProductType.WiFi
        else -> ProductType.UNKNOWN
    }
