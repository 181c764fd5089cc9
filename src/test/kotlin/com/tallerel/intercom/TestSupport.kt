package com.tallerel.intercom

import android.os.Looper
import android.widget.TextView
import com.tallerel.intercom.common.Shared
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.model.ServerType
import intercomserver.IntercomServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until condition holds, while background work goes on; fails after 10 s. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The text of the app's latest toast, or null when none was shown. */
fun latestToastText(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastInfo)?.text?.toString()

/** Starts a fresh server replacement for each test and points the app at it. */
abstract class ServerTest {
    lateinit var server: IntercomServer

    @Before
    fun startServer() {
        server = IntercomServer().start()
        System.setProperty("intercom.local.server", server.hostPort)
        IntercomSDK.serverType = ServerType.Local
        Shared.userSession = null
        Shared.pushNotification = null
        Shared.selectedGroup = null
    }

    @After
    fun stopServer() = server.shutdown()
}
