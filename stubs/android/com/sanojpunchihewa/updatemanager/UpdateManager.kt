// Stand-in for the in-app update manager library, which no registry serves. There is no app store here:
// every check answers that no update is available, so start() never begins an update flow.
package com.sanojpunchihewa.updatemanager

import android.app.Activity

class UpdateManager private constructor(val mode: Int) {

    /**
     * The activity is ignored here; the library keeps it to start the update flow from.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        fun mode(mode: Int): UpdateManager = UpdateManager(mode)
    }

    /** Checks for an update; none is ever available, so nothing is shown. */
    fun start() {}
}
