package com.tallerel.intercom

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, while background work goes on; fails after 10 s. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
