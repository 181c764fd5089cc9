/*
 * A Jitsi conference activity reports to the selected group whether the user is in its call. When
 * the conference is about to be joined, it asks the group to join and keeps the returned Call.
 * When the user presses back, the conference ends or the activity is destroyed, it sends a leave
 * for that Call. Background music stops on create and resumes on every leave attempt. Each
 * superclass callback is wrapped in try/catch, so an exception there does not stop the join or
 * leave from being reported.
 */
package com.tallerel.intercom.group.modules.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.services.musicManager.MusicManager
import com.tallerel.intercomsdk.open.model.Call
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import timber.log.Timber

/**
 * @exclude
 */
internal class GroupJitsiMeetActivity : JitsiMeetActivity() {

    private val musicManager by lazy { MusicManager(this) }
    /**
     * Set once the server confirms the join and cleared when its leave is sent (set again if that
     * fails), so one leave is sent for each recorded join.
     */
    private var joinedCall: Call? = null

    companion object {

        /**
         * No new-task flag is added, so the context passed in should be an Activity.
         */
        fun launch(context: Context, options: JitsiMeetConferenceOptions) {
            val intent = Intent(context, GroupJitsiMeetActivity::class.java)
            intent.action = "org.jitsi.meet.CONFERENCE"
            intent.putExtra("JitsiMeetConferenceOptions", options)
            context.startActivity(intent)
        }

    }

    private fun joinCall() {
        // With no selected group, or when the join fails, joinedCall stays null and later leave
        // attempts send nothing.
        Shared.selectedGroupIO?.let { group ->
            group.joinCall()
                .subscribe({ joinedCall = it },
                    { error ->
                        Timber.e(error.message.orEmpty())
                    })
        }
    }

    /**
     * This can run more than once, for example on back and then on destroy. The null check keeps
     * it to one leave for each recorded join, but music resumes every time.
     */
    private fun leftCall() {
        musicManager.resume()
        joinedCall?.let { call ->
            Shared.selectedGroupIO?.let { group ->
                joinedCall = null
                group.leftCall(call)
                    .subscribe({ },
                        { error ->
                            joinedCall = call
                            Timber.e(error.message.orEmpty())
                        })
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        musicManager.stop()
    }

    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: Exception) {
        }
        // The leave is sent after the superclass handling, even if that threw.
        leftCall()
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
        } catch (e: Exception) {
        }
        leftCall()
    }

    override fun onConferenceWillJoin(data: MutableMap<String, Any>?) {
        try {
            super.onConferenceWillJoin(data)
        } catch (e: Exception) {
        }
        // A join counts only once the group's join request succeeds.
        joinCall()
    }

    override fun onConferenceTerminated(data: MutableMap<String, Any>?) {
        try {
            super.onConferenceTerminated(data)
        } catch (e: Exception) {
        }
        leftCall()
    }

}
