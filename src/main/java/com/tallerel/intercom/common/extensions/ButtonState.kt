/*
 * Scale factors for tap feedback: 95% when pressed, full size otherwise.
 */
package com.tallerel.intercom.common.extensions

enum class ButtonState(val value: Float) {
    REDUCE(0.95f),
    NORMAL(1f)
}
