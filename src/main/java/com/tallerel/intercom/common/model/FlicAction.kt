/*
 * Three action kinds, CLICK, DOUBLE and LONG, with no behaviour of their own.
 */
package com.tallerel.intercom.common.model

enum class FlicAction {
    CLICK, DOUBLE, LONG
}
