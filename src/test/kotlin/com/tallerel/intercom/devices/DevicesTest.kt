package com.tallerel.intercom.devices

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.latestToastText
import com.tallerel.intercom.waitUntil
import com.tallerel.toolssdk.open.model.ProductType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DevicesTest : ServerTest() {
    private lateinit var ble: BleDevices
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun signIn() {
        server.createUser("Rider", "rider@example.com", "secret1", "+14155550100")
        Shared.userSession = Shared.intercomSDK.login("rider@example.com", "secret1").blockingGet()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        ble = BleDevices()
    }

    private fun openSettings(scenario: ActivityScenario<GroupsActivity>): GroupsActivity {
        var activity: GroupsActivity? = null
        scenario.onActivity { activity = it }
        val groups = activity!!
        waitUntil { groups.findViewById<View>(R.id.buttonSettings) != null }
        groups.findViewById<View>(R.id.buttonSettings).performClick()
        waitUntil { groups.findViewById<View>(R.id.connectEyeRide) != null }
        return groups
    }

    /** Answers the confirmation dialog that names [device] and returns the name it showed. */
    private fun confirm(ok: Boolean): String {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<TextView>(R.id.confirmationInfo).text.toString()
        dialog.findViewById<View>(if (ok) R.id.confirmationOKButton else R.id.confirmationCancelButton).performClick()
        return name
    }

    @Test
    fun connectTheEyeRideFromSettingsDecliningTheFirstOneFound() {
        ble.add("00:11:22:33:44:01", "EyeRide_One")
        ble.add("00:11:22:33:44:02", "EyeRide_Two")
        ble.add("00:11:22:33:44:03", "EyeRide")
        ActivityScenario.launch(GroupsActivity::class.java).use { scenario ->
            val groups = openSettings(scenario)
            val button = groups.findViewById<Button>(R.id.connectEyeRide)
            button.performClick()
            val declined = confirm(false)
            val accepted = confirm(true)
            assertTrue(declined != accepted && setOf(declined, accepted) == setOf("EYERIDE_ONE", "EYERIDE_TWO"))
            val address = if (accepted == "EYERIDE_ONE") "00:11:22:33:44:01" else "00:11:22:33:44:02"
            waitUntil { latestToastText() == "Headset connected." && button.text == "Disconnect" }
            assertEquals(listOf(ProductType.EYERIDE to address), TallerelDevices.tallerelSDK.product.restoreConnectedWithTypes())
            waitUntil { ble.written(address).isNotEmpty() }
            assertEquals(listOf(0xa5, 0x5a, 0x05, 0xf9, 15, 0xf0, 0xaa).map { it.toByte() }, ble.written(address).first())
            waitUntil { server.user("rider@example.com")!!.products.keys.any { it.equals(accepted, true) } }

            button.performClick()
            waitUntil { button.text == "Connect" }
            assertTrue(TallerelDevices.tallerelSDK.product.restoreConnectedWithTypes().isEmpty())

            groups.findViewById<View>(R.id.connectBluetooth).performClick()
            confirm(true)
            waitUntil { shadowOf(groups).peekNextStartedActivity() != null }
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(groups).nextStartedActivity.action)
        }
    }
}
