/*
 * Data class that carries only a notification type string.
 */
package com.tallerel.intercomsdk.internal.model

internal data class NotificationRest(val type: String) { }
