package com.tallerel.intercom.common.services

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.groups.GroupsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    @Test
    fun groupsRunsTheServiceInTheForegroundAndStopsItOnClose() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val groups = Robolectric.buildActivity(GroupsActivity::class.java).setup()
        val start = shadowOf(app).nextStartedService
        assertEquals(IntercomAppService::class.java.name, start.component?.className)

        val service = Robolectric.buildService(IntercomAppService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals("Default", notification.channelId)
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(GroupsActivity::class.java.name, tap.savedIntent.component?.className)
        // a tap brings back the running Groups screen instead of starting a second one
        val back = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(back, tap.savedIntent.flags and back)

        // registered through its start callback: a second start sends nothing
        Shared.servicesManager.startIntercomServices(app)
        assertNull(shadowOf(app).nextStartedService)

        groups.pause().stop().destroy()
        assertEquals(IntercomAppService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
