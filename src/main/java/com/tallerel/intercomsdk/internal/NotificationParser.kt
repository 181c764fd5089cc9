/*
 * Turns a JSON string into a typed Notification, choosing the payload type from the JSON's "type"
 * field. The string is parsed twice: first into NotificationRest only to read the type, then again
 * with a TypeToken matching that type's payload. Message, user and group payloads are converted
 * with plain. Empty input, an unknown type and any exception all return null.
 */
package com.tallerel.intercomsdk.internal

import com.tallerel.intercomsdk.internal.model.NotificationRest
import com.tallerel.intercomsdk.internal.network.model.GroupRest
import com.tallerel.intercomsdk.internal.network.model.MessageRest
import com.tallerel.intercomsdk.internal.network.model.UserRest
import com.tallerel.intercomsdk.internal.network.model.extensions.plain
import com.tallerel.intercomsdk.open.NotificationParserIO
import com.tallerel.intercomsdk.open.model.Notification
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NotificationParser: NotificationParserIO {
    private val gson by lazy { Gson() }

    override fun parse(json: String): Notification<*>? {
        if (json.isEmpty())
            return null

        return try {
            // The first pass reads only the type, so a payload that will not fit NotificationRest
            // can still reach the typed parse.
            when (gson.fromJson(json, NotificationRest::class.java).type) {
                "message_group" -> {
                    val notification = gson.fromJson<Notification<MessageRest>>(
                        json,
                        object : TypeToken<Notification<MessageRest>>() {}.type
                    )
                    Notification(notification.type, notification.value.plain)
                }

                "group_users" -> gson.fromJson<Notification<Int>>(
                    json,
                    object : TypeToken<Notification<Int>>() {}.type
                )

                "user_info" -> {
                    val notification = gson.fromJson<Notification<UserRest>>(
                        json,
                        object : TypeToken<Notification<UserRest>>() {}.type
                    )
                    Notification(notification.type, notification.value.plain)
                }

                "group_info",
                "call_finished",
                "call_started" -> {
                    val notification = gson.fromJson<Notification<GroupRest>>(
                        json,
                        object : TypeToken<Notification<GroupRest>>() {}.type
                    )
                    Notification(notification.type, notification.value.plain)
                }

                else -> null
            }
        } catch (e: Exception) {
            // Gson syntax errors and failures in conversion are caught here, so callers get the
            // same null as for an unknown type and cannot tell the two apart.
            null
        }
    }
}
