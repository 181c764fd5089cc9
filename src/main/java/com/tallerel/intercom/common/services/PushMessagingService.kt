/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is registered with the current
 * user session, and for an incoming message only its "info" data entry is logged.
 */
package com.tallerel.intercom.common.services

import com.tallerel.intercom.common.Shared
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Skipped when no user session exists at that moment.
        Shared.userSession?.registerDevice(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val messageData = message.data["info"]
        messageData?.let {
            Timber.d(messageData)
        }
    }

}
