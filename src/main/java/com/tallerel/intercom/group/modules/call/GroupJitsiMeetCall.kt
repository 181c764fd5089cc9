/*
 * Starts an audio call for the selected group. Default Jitsi options are built and set as the
 * JitsiMeet defaults: the public meet.jit.si server, audio only, no welcome page, many features
 * turned off, and the user's name and avatar. Then GroupJitsiMeetActivity is launched with a room
 * and subject for that group. Nothing happens when no group is selected.
 */
package com.tallerel.intercom.group.modules.call

import android.content.Context
import com.tallerel.intercom.common.Shared
import java.net.URL
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jitsi.meet.sdk.JitsiMeet
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.jitsi.meet.sdk.JitsiMeetUserInfo

/**
 * @exclude
 */
internal object GroupJitsiMeetCall {

    fun callGroup(context: Context) {
        Shared.selectedGroup?.let { group ->
            val defaultOptions = jitsiOptions
            // The defaults are rebuilt on every call, so the current user profile is used. The
            // room options built next set only the room and subject and take everything else from
            // these defaults.
            JitsiMeet.setDefaultConferenceOptions(defaultOptions)

            val options = JitsiMeetConferenceOptions.Builder()
                .setRoom("tallerelIntercom/${group.id}")
                .setSubject(group.name)
                .build()

            GroupJitsiMeetActivity.launch(context, options)
        }
    }

    /**
     * Being a getter, it builds a fresh options object, with fresh user info, on every access.
     */
    private val jitsiOptions
        get() = JitsiMeetConferenceOptions.Builder()
            .setServerURL(URL("https://meet.jit.si"))
            .setWelcomePageEnabled(false)
            .setAudioOnly(true)
            .setUserInfo(userInfo)
            .setFeatureFlag("add-people.enabled", false)
            .setFeatureFlag("calendar.enable", false)
            .setFeatureFlag("call-integration.enabled", false)
            .setFeatureFlag("close-captions.enabled", false)
            .setFeatureFlag("chat.enabled", false)
            .setFeatureFlag("invite.enabled", false)
            .setFeatureFlag("live-streaming.enabled", false)
            .setFeatureFlag("meeting-password.enabled", false)
            .setFeatureFlag("pip.enabled", false)
            .setFeatureFlag("raise-hand.enabled", false)
            .setFeatureFlag("recording.enabled", false)
            .setFeatureFlag("video-share.enabled", false)
            .build()

    private val userInfo
        get() = JitsiMeetUserInfo().apply {
            Shared.userSession?.profile.let { profile ->
                displayName = "${profile?.firstName} ${profile?.lastName}"
                // The avatar stays null when the profile has no image or when toHttpUrlOrNull
                // cannot parse the image as an http or https URL.
                avatar = profile?.image?.let { it.toHttpUrlOrNull()?.toUrl() }
            }
        }

}
