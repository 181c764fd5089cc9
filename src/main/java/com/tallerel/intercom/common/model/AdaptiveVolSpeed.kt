/*
 * Four ordered speed bands; Float.speedInterval maps a speed in m/s onto one of them.
 */
package com.tallerel.intercom.common.model

enum class AdaptiveVolSpeed {
    LOW, MEDIUM, HIGH, HIGHEST
}
