package com.tallerel.intercom.common.model

// Speed is given in m/s; 3.6 converts it to km/h before comparing with the thresholds
val Float.speedInterval: AdaptiveVolSpeed
    get() {
        // Boundaries fall in the faster band: 25 m/s is exactly 90 km/h, giving HIGH, and 16.6 m/s
        // (59.76 km/h) gives LOW.
        return if (this * 3.6f >= 110.0f) {
            AdaptiveVolSpeed.HIGHEST
        } else if (this * 3.6f < 110.0f && this * 3.6f >= 90) {
            AdaptiveVolSpeed.HIGH
        } else if (this * 3.6f < 90f && this * 3.6f >= 60) {
            AdaptiveVolSpeed.MEDIUM
        } else AdaptiveVolSpeed.LOW
    }
