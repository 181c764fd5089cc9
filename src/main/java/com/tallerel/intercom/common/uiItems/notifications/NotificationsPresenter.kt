/*
 * Routes notifications from the user session's stream to the activity currently on top. A Message
 * value opens a message popup, and a Group value with type "call_started" opens a call popup.
 * Nothing is subscribed when there is no session or it has no notification stream.
 */
package com.tallerel.intercom.common.uiItems.notifications

import com.tallerel.intercom.IntercomApplication
import com.tallerel.intercom.common.Shared
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

object NotificationsPresenter {

    /**
     * Call only after Shared.userSession is set: a session assigned later is not picked up. Any
     * notification that arrives while topActivity is null is dropped.
     */
    fun subscribe(context: IntercomApplication) {
        Shared.userSession
            ?.notification
            ?.runOnIoObsOnMain()
            ?.subscribe { notification ->
                context.topActivity?.let { activity ->
                    when (val value = notification.value) {
                        is Message -> MessageNotification.show(activity, value)

                        is Group -> {
                            // Of the Group notifications only "call_started" shows anything;
                            // "call_finished" and unknown types are ignored.
                            when (notification.type) {
                                "call_started" -> {
                                    CallNotification.show(activity, value)
                                }
                                "call_finished" -> {}
                            }
                        }

                        else -> {}
                    }
                }
            }
    }

}
