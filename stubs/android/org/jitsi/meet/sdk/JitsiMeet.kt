// Stand-in for the Jitsi Meet SDK, which no registry serves: holds the default conference options that
// JitsiMeetActivity merges into the options it is started with.
package org.jitsi.meet.sdk

object JitsiMeet {
    @Volatile
    private var defaultOptions: JitsiMeetConferenceOptions? = null

    @JvmStatic
    fun setDefaultConferenceOptions(options: JitsiMeetConferenceOptions?) {
        defaultOptions = options
    }

    @JvmStatic
    fun getDefaultConferenceOptions(): JitsiMeetConferenceOptions? = defaultOptions
}
