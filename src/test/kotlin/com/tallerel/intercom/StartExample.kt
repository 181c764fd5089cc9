package com.tallerel.intercom

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import com.tallerel.intercom.session.SessionActivity
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.model.ServerType
import intercomserver.IntercomServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (not part of the test suite): starts the server replacement, then the app on
 * its launcher screen; prints the texts the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val server = IntercomServer().start()
        System.setProperty("intercom.local.server", server.hostPort)
        IntercomSDK.serverType = ServerType.Local
        println("Server replacement on ${server.baseUrl}")
        ActivityScenario.launch(SessionActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                waitUntil { activity.findViewById<View>(R.id.selectLogin) != null }
                val root = activity.window.decorView
                texts(root).forEach { println("screen: $it") }
                val file = File("target/start.png")
                file.outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("PNG ${root.width}x${root.height} -> ${file.absolutePath}")
            }
        }
        server.shutdown()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
