package com.tallerel.intercom.common.services

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class DeviceTokenTest : ServerTest() {

    /** Keeps a token in Firebase's own store, as a device holds one it got from Play services. */
    private fun deviceHoldsToken(token: String) {
        val messaging = FirebaseMessaging.getInstance()
        fun <T> field(owner: Any?, name: String) = FirebaseMessaging::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(owner) as T
        val store = field<Any>(null, "store")
        val metadata = field<Any>(messaging, "metadata")
        val version = metadata.javaClass.getDeclaredMethod("getAppVersionCode").apply { isAccessible = true }.invoke(metadata)
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", "123456789012", token, version)
    }

    @Test
    fun theFirebaseTokenIsRegisteredAndARefreshedOneToo() {
        val id = server.createUser("Ann", "ann@example.com", "secret1", "+14155550100")
        Shared.userSession = Shared.intercomSDK.login("ann@example.com", "secret1").blockingGet()
        deviceHoldsToken("token-1")
        Robolectric.buildActivity(GroupsActivity::class.java).setup()
        waitUntil { "token-1" in server.user(id)!!.devices }

        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        push.onNewToken("token-2")
        waitUntil { "token-2" in server.user(id)!!.devices }

        val logged = mutableListOf<String>()
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        }
        Timber.plant(tree)
        try {
            push.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("info", "eyJncm91cCI6MX0=").build())
        } finally { Timber.uproot(tree) }
        assertEquals(listOf("eyJncm91cCI6MX0="), logged)
    }
}
