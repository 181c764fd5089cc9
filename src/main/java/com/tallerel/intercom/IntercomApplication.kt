/*
 * Starts the app's shared services when the process is created, with the Flic press pipeline set
 * up last, after Shared and TallerelDevices, which it consults on every press.
 */
package com.tallerel.intercom

import android.app.Application
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.SignInGoogle
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.google.firebase.FirebaseApp

class IntercomApplication : Application() {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    var topActivity: IntercomAppActivity? = null

    override fun onCreate() {
        super.onCreate()

        SignInGoogle.initialize(applicationContext)

        Shared.initialize(applicationContext)

        TallerelDevices.initialize(applicationContext)

        FirebaseApp.initializeApp(applicationContext)

        FlicConnectionManager.initialize(applicationContext)
    }
}
