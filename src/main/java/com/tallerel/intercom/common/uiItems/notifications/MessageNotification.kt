/*
 * Shows a slide-in banner for an incoming message, with the sender's avatar and the message text.
 * A message for the group that is already selected is not shown. Tapping the banner selects the
 * message's group and opens GroupActivity. The banner closes after five seconds. show() replaces
 * any banner still showing and forwards touches outside the banner to the activity, so the screen
 * underneath stays usable.
 */
package com.tallerel.intercom.common.uiItems.notifications

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.tallerel.intercom.IntercomApplication
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.group.GroupActivity
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Single

import java.util.concurrent.TimeUnit

class MessageNotification(context: Context, private val message: Message) : Dialog(context, R.style.DialogSlideAnim) {

    companion object {
        /**
         * Holds the banner most recently shown. closeDialog clears it only while it still points
         * to that banner.
         */
        private var dialog: MessageNotification? = null

        fun show(context: Activity, message: Message) {
            val group = Shared.selectedGroup

            // For example, if group 7 is selected and the message's groupId is 7, show() returns
            // without showing anything or cancelling an existing banner.
            if(group != null && group.id == message.groupId)
                return

            dialog?.cancel()
            dialog = MessageNotification(context, message)
            dialog?.show()
            // Touches outside the notification are passed on to the underlying activity
            dialog?.window?.decorView?.setOnTouchListener { _, motionEvent ->
                val outRect = Rect()
                // Coordinates are compared in the decor view's frame. If the layout is not found,
                // outRect stays empty and every touch is forwarded. The listener returns true for
                // touches inside the layout, marking them consumed.
                dialog?.findViewById<ConstraintLayout>(R.id.notifInfoLayout)?.getHitRect(outRect)
                outRect.contains(motionEvent.x.toInt(), motionEvent.y.toInt()).also {
                    if(!it)
                        context.dispatchTouchEvent(motionEvent)
                }
            }
        }
    }

    init {
        setContentView(R.layout.notif_message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The avatar is set only when a session exists and it returns a lookup for the owner. On
        // error nothing is changed, so the layout's default icon stays.
        Shared.userSession?.user(message.owner)?.let {
            it.runOnIoObsOnMain()?.subscribe({ user ->
                findViewById<CircleImageView>(R.id.notifImageView).setImageResource(R.drawable.ic_user_background)

                if (user.image.isNotEmpty())
                    Glide.with(context)
                        .load(user.image)
                        .error(R.drawable.ic_user_background)
                        .into(findViewById<CircleImageView>(R.id.notifImageView))
            }, {})
        }

        // 5000 ms is five seconds. Errors from the timer are ignored.
        Single.timer(5000, TimeUnit.MILLISECONDS).subscribe({
            closeDialog()
        }, {})

        // The banner closes after a tap even when openGroup finds no matching group.
        findViewById<ConstraintLayout>(R.id.notifInfoLayout).tap().subscribe {
            openGroup()
            closeDialog()
        }

        findViewById<TextView>(R.id.notifImageText).text = message.text
    }

    /**
     * The group is found by id in the session profile's groups. If none matches, or there is no
     * top activity, nothing opens. Unlike the call prompt, the join-call flag is not passed.
     */
    private fun openGroup() {
        (context.applicationContext as? IntercomApplication)?.topActivity?.let { activity ->
            val group = Shared.userSession?.profile?.groups?.firstOrNull { it.id == message.groupId }

            group?.let {
                Shared.selectedGroup = group
                IntercomAppActivity.instantiate(activity, GroupActivity::class.java)
            }
        }
    }

    /**
     * Clearing the static reference keeps a later show() from cancelling a dialog that is already
     * closed. A banner that a newer one replaced leaves the newer one's reference alone.
     */
    private fun closeDialog() {
        cancel()
        if (dialog === this) dialog = null
    }
}
