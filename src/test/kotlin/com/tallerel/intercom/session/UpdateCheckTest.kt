/*
 * Starts SessionActivity under Robolectric and waits until its selectLogin view exists. It then
 * checks three things: the permission request is the only activity it started, no IntentSender
 * request was made, and the activity is not finishing.
 */
package com.tallerel.intercom.session

import android.content.pm.PackageManager
import android.view.View
import com.tallerel.intercom.R
import com.tallerel.intercom.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Test
    fun withNoUpdateAvailableTheAppStaysOnItsScreen() {
        val activity = Robolectric.buildActivity(SessionActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.selectLogin) != null }
        // only the permission request opens; no update flow
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        // generateSequence keeps calling nextStartedActivity until the queue gives null, so
        // started holds every started intent in order. The assert therefore needs exactly one
        // intent, the permission request.
        assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS), started.map { it.action })
        // Robolectric leaves lastIntentSenderRequest null when the activity never called
        // startIntentSenderForResult.
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        assertFalse(activity.isFinishing)
    }
}
