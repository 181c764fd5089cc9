package com.tallerel.toolssdk.internal

// Converts a speed in metres per second to miles per hour.
fun Float.getMph(): Float{
    // For example, 10 m/s gives 36000 / 1609.344, about 22.37.
    return this * 3600f / 1609.344f
}
