// Stand-in for the Jitsi Meet SDK, which no registry serves: the participant's display name and avatar.
package org.jitsi.meet.sdk

import java.io.Serializable
import java.net.URL

class JitsiMeetUserInfo : Serializable {
    var displayName: String? = null
    var avatar: URL? = null
}
