// Stand-in for the Jitsi Meet SDK, which no registry serves: conference options, Serializable so they travel
// in the intent extra "JitsiMeetConferenceOptions".
package org.jitsi.meet.sdk

import java.io.Serializable
import java.net.URL

class JitsiMeetConferenceOptions private constructor(
    val serverURL: URL?,
    val room: String?,
    val subject: String?,
    val audioOnly: Boolean?,
    val welcomePageEnabled: Boolean?,
    val userInfo: JitsiMeetUserInfo?,
    val featureFlags: Map<String, Boolean>,
) : Serializable {

    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null
        private var subject: String? = null
        private var audioOnly: Boolean? = null
        private var welcomePageEnabled: Boolean? = null
        private var userInfo: JitsiMeetUserInfo? = null
        private val featureFlags = LinkedHashMap<String, Boolean>()

        fun setServerURL(url: URL?): Builder = apply { serverURL = url }
        fun setRoom(room: String?): Builder = apply { this.room = room }
        fun setSubject(subject: String?): Builder = apply { this.subject = subject }
        fun setAudioOnly(audioOnly: Boolean): Builder = apply { this.audioOnly = audioOnly }
        fun setWelcomePageEnabled(enabled: Boolean): Builder = apply { welcomePageEnabled = enabled }
        fun setUserInfo(userInfo: JitsiMeetUserInfo?): Builder = apply { this.userInfo = userInfo }
        fun setFeatureFlag(flag: String, value: Boolean): Builder = apply { featureFlags[flag] = value }

        fun build(): JitsiMeetConferenceOptions = JitsiMeetConferenceOptions(
            serverURL, room, subject, audioOnly, welcomePageEnabled, userInfo, HashMap(featureFlags)
        )
    }

    /** These options, with every value left unset taken from [defaults]. */
    internal fun withDefaults(defaults: JitsiMeetConferenceOptions?): JitsiMeetConferenceOptions {
        if (defaults == null) return this
        return JitsiMeetConferenceOptions(
            serverURL ?: defaults.serverURL,
            room ?: defaults.room,
            subject ?: defaults.subject,
            audioOnly ?: defaults.audioOnly,
            welcomePageEnabled ?: defaults.welcomePageEnabled,
            userInfo ?: defaults.userInfo,
            defaults.featureFlags + featureFlags,
        )
    }
}
