/*
 * Turns a network message into the public Message, decrypting its text with Crypto.aesDecrypt and
 * passing id, group, owner and date through unchanged.
 */
package com.tallerel.intercomsdk.internal.network.model.extensions

import com.tallerel.intercomsdk.internal.crypto.Crypto
import com.tallerel.intercomsdk.internal.network.model.MessageRest
import com.tallerel.intercomsdk.open.model.Message

internal val MessageRest.plain: Message
    get() {
        return Message(id, group, Crypto.aesDecrypt(text), owner, date)
    }
