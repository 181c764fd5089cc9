/*
 * Holds a text message with its group id, Int owner and creation Date.
 */
package com.tallerel.intercomsdk.open.model

import java.util.Date

data class Message(
    val id: Int,
    val groupId: Int,
    val text: String,
    val owner: Int,
    val created: Date
)
