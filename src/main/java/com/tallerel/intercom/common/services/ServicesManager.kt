/*
 * Starts and stops IntercomAppService and holds the running instance, which the service hands back
 * through serviceStarted.
 */
package com.tallerel.intercom.common.services

import android.content.Context
import android.content.Intent

class ServicesManager() {

    private var intercomService: IntercomAppService? = null
    private var intercomServiceIntent: Intent? = null

    fun startIntercomServices( appContext: Context ) {
        // The guard only works after serviceStarted has run; until then a repeat call sends
        // another start intent.
        if (intercomService != null) {
            return
        }

        intercomServiceIntent = Intent(appContext, IntercomAppService::class.java)
        appContext.startService(intercomServiceIntent)
    }

    fun stopServices( appContext: Context ) {
        intercomServiceIntent?.let {
            appContext.stopService(it)
        }
        // Also stops it through the SDK, then clears the reference so a later start call can start
        // it again.
        intercomService?.stopService()
        intercomService = null
    }

    fun serviceStarted(service: IntercomAppService) {
        intercomService = service
    }

}
