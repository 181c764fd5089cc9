/*
 * Turns a JSON string into a typed Notification, or returns null when none results.
 */
package com.tallerel.intercomsdk.open

import com.tallerel.intercomsdk.open.model.Notification

interface NotificationParserIO {
    fun parse(json: String): Notification<*>?
}
