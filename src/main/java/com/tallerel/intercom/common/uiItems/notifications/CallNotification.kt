/*
 * Shows a full-screen translucent prompt for an incoming group call, with the group's image and
 * name, a Join button and a Cancel button. Flic CLICK and DOUBLE actions press those two buttons.
 * The prompt closes itself after ten seconds. The companion holds at most one prompt: show()
 * cancels the current one before showing a new one. Join either calls the already selected group
 * or selects this group and opens GroupActivity with the join-call flag. The timer and the Flic
 * subscription live in subscriptions and are cleared when the prompt closes or stops.
 */
package com.tallerel.intercom.common.uiItems.notifications

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.tallerel.intercom.IntercomApplication
import com.tallerel.intercom.R
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.model.FlicAction
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.group.GroupActivity
import com.tallerel.intercom.group.modules.call.GroupJitsiMeetCall
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

class CallNotification(context: Context, private val group: Group) : Dialog(
    context,
    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
) {
    companion object {
        /**
         * Holds the prompt most recently shown. show() sets it and closeDialog clears it.
         */
        private var dialog: CallNotification? = null

        fun isVisible() = dialog != null

        fun show(context: Activity, group: Group) {
            // Cancelling the previous prompt stops it, so its onStop clears that prompt's own
            // subscriptions before the reference moves to the new one.
            dialog?.cancel()
            dialog = CallNotification(context, group)
            dialog?.show()
        }
    }

    /** The timer and the Flic subscription end with this prompt. */
    private val subscriptions = CompositeDisposable()

    init {
        // The layout is set at construction, so the views already exist when onCreate looks them
        // up.
        setContentView(R.layout.notif_call)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The placeholder stays when the group has no image, and the load falls back to it on
        // error.
        findViewById<CircleImageView>(R.id.notifImageView).setImageResource(R.drawable.ic_group_background)

        if (group.image.isNotEmpty())
            Glide.with(context)
                .load(group.image)
                .error(R.drawable.ic_group_background)
                .into(findViewById<CircleImageView>(R.id.notifImageView))

        findViewById<TextView>(R.id.notifImageText).text = group.name

        // 10000 ms is ten seconds. The error consumer is empty, so a timer error is dropped rather
        // than reaching RxJava's global error handler.
        subscriptions.add(Single.timer(10000, TimeUnit.MILLISECONDS).subscribe({
            closeDialog()
        }, {}))

        findViewById<Button>(R.id.buttonCancel).tap().subscribe { closeDialog() }
        findViewById<Button>(R.id.buttonJoin).tap().subscribe {
            openGroup()
            closeDialog()
        }

        // CLICK presses Join and DOUBLE presses Cancel through callOnClick. Every other action is
        // ignored.
        subscriptions.add(FlicConnectionManager.flicAction.runOnIoObsOnMain().subscribe{
            when (it) {
                FlicAction.CLICK -> findViewById<Button>(R.id.buttonJoin).callOnClick()
                FlicAction.DOUBLE -> findViewById<Button>(R.id.buttonCancel).callOnClick()
                else -> {}
            }
        })
    }

    /**
     * However the prompt goes (a button, its timer, Back or a newer prompt), its timer and Flic
     * subscription end with it.
     */
    override fun onStop() {
        super.onStop()
        subscriptions.clear()
    }

    /**
     * Nothing happens unless the application is an IntercomApplication with a top activity. If the
     * selected group has this group's id, the call starts straight away from that activity.
     * Otherwise this group becomes the selected one and GroupActivity opens with isJoinCall set to
     * true.
     */
    private fun openGroup() {
        (context.applicationContext as? IntercomApplication)?.topActivity?.let {
            val selectedGroup = Shared.selectedGroup

            if(selectedGroup != null && selectedGroup.id == group.id) {
                GroupJitsiMeetCall.callGroup(it)
            } else {
                Shared.selectedGroup = group
                IntercomAppActivity.instantiate(it, GroupActivity::class.java, GroupActivity.isJoinCall, true)
            }
        }
    }

    private fun closeDialog() {
        // Clearing first ends the timer and the Flic subscription before cancel() runs onStop,
        // which clears the container again with nothing left in it.
        subscriptions.clear()
        cancel()
        dialog = null
    }
}
