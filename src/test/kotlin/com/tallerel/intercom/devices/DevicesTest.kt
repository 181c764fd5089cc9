/*
 * Robolectric tests for the device settings that GroupsActivity shows. They use BleDevices for
 * fake EyeRide and SmartController peripherals and FlicButtons for a fake Flic. Each test signs in
 * a server user, grants the Bluetooth permissions and resets the process-wide device state before
 * making a fresh BleDevices. The helpers below launch Groups, open its settings, answer
 * confirmation dialogs and seed remembered devices. The tests check the bytes written to the
 * EyeRide with er and erSet, along with the stored config and what the server recorded.
 */
package com.tallerel.intercom.devices

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.os.Looper
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.groups.rxErrors
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.securepreferences.SecurePreferences
import com.tallerel.eyelightssdk.internal.common.Constants
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.latestToastText
import com.tallerel.intercom.waitUntil
import com.tallerel.toolssdk.open.model.ProductType
import flicbutton.FlicButton
import flicbutton.FlicButtons
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** EyeRide commands as the device receives them: a5 5a len code [value ~value] aa. */
fun er(vararg bytes: Int): List<Byte> = (listOf(0xa5, 0x5a) + bytes.toList() + 0xaa).map { it.toByte() }
/**
 * Builds a command of length 5 whose last data byte is the complement of the value. For example,
 * erSet(0xf9, 7) gives a5 5a 05 f9 07 f8 aa, because 7.inv() and 0xff is 0xf8; a value of 255
 * gives a complement of 0.
 */
fun erSet(code: Int, value: Int) = er(0x05, code, value, value.inv() and 0xff)

@RunWith(RobolectricTestRunner::class)
class DevicesTest : ServerTest() {
    // A new BleDevices is made for every test in signIn, after startFresh.
    private lateinit var ble: BleDevices
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val eyeRide = "00:11:22:33:44:01"
    private val remote = "00:11:22:33:44:09"

    @Before
    fun signIn() {
        server.createUser("Rider", "rider@example.com", "secret1", "+14155550100")
        // The session goes into Shared.userSession, where the app's screens look for the signed-in
        // user.
        Shared.userSession = Shared.intercomSDK.login("rider@example.com", "secret1").blockingGet()
        // Grants the permissions the app needs to scan and connect, so it gets past its permission
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        BleDevices.startFresh(app)
        ble = BleDevices()
    }

    // FlicButtons.inRange lives for the whole process, so a Flic added by one test would otherwise
    // still be in range in the next one.
    @After
    fun forgetFlic() = FlicButtons.inRange.clear()

    private fun launchGroups(): Pair<ActivityScenario<GroupsActivity>, GroupsActivity> {
        val scenario = ActivityScenario.launch(GroupsActivity::class.java)
        var activity: GroupsActivity? = null
        // onActivity runs before launch's result is used here, so activity is set by the time it
        // is returned.
        scenario.onActivity { activity = it }
        return scenario to activity!!
    }

    private fun openSettings(groups: GroupsActivity) {
        groups.findViewById<View>(R.id.buttonSettings).performClick()
        // The settings content appears after the click, so the test waits until its connect button
        // exists.
        waitUntil { groups.findViewById<View>(R.id.connectEyeRide) != null }
    }

    /** Answers the latest confirmation dialog and returns the text it showed. */
    private fun confirm(ok: Boolean): String {
        // Waits for a dialog that is showing, so an older dialog that was already closed is not
        // answered.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val info = dialog.findViewById<TextView>(R.id.confirmationInfo).text.toString()
        // The click closes the dialog with the chosen answer.
        dialog.findViewById<View>(if (ok) R.id.confirmationOKButton else R.id.confirmationCancelButton).performClick()
        return info
    }

    /** The app remembers these devices from an earlier run; they are in range. */
    private fun remembered(eyeRideToo: Boolean = true, remoteToo: Boolean = false) {
        val prefs = SecurePreferences(app).edit()
        // Stores the same address and type keys that the app reads back when it restores
        // remembered devices.
        if (eyeRideToo) prefs.putString("connectedEyeRide", eyeRide).putString("connectedTypeEyeRide", "EYERIDE")
        if (remoteToo) prefs.putString("connectedSmartController", remote).putString("connectedTypeSmartController", "SMARTCONTROLLER")
        prefs.commit()
        // Both devices are in range even when only the EyeRide is remembered.
        ble.add(eyeRide, "EyeRide_One")
        ble.add(remote, "SmartController_1")
    }

    /** Groups opened with the remembered devices restored (the EyeRide got its 8 config commands), and the settings tab [tab] chosen. */
    private fun restoredTab(tab: Int): GroupsActivity {
        remembered()
        val groups = launchGroups().second
        // Waits for the restore toast and for the EyeRide's full config of at least 8 writes.
        waitUntil { latestToastText() == "Devices reconnected." && ble.written(eyeRide).size >= 8 }
        openSettings(groups)
        groups.findViewById<View>(tab).performClick()
        // Clears the writes from the restore, so the tab's test sees only the writes it causes.
        ble.clearWritten(eyeRide)
        return groups
    }

    @Test
    fun connectTheEyeRideFromSettingsDecliningTheFirstOneFound() {
        val second = "00:11:22:33:44:02"
        // None of these appear in every scan; each scan only finds what advertise sends it.
        ble.add(eyeRide, "EyeRide_One", inEveryScan = false)
        ble.add(second, "EyeRide_Two", inEveryScan = false)
        ble.add("00:11:22:33:44:03", "EyeRide", inEveryScan = false)
        val groups = launchGroups().second
        openSettings(groups)
        val button = groups.findViewById<Button>(R.id.connectEyeRide)
        button.performClick()
        // The device named plain "EyeRide" is reported first, yet the dialog offers EYERIDE_TWO,
        // so the app passes over that one. The name is shown in capitals.
        ble.advertise("00:11:22:33:44:03", second)
        assertEquals("EYERIDE_TWO", confirm(false))
        // After the refusal the app scans again. The declined EyeRide_Two comes before EyeRide_One
        // in this scan, yet only EYERIDE_ONE is offered.
        ble.advertise("00:11:22:33:44:03", second, eyeRide)
        assertEquals("EYERIDE_ONE", confirm(true))
        val address = eyeRide
        waitUntil { latestToastText() == "Headset connected." && button.text == "Disconnect" }
        // The connected device is remembered with its type, ready for the next restore.
        assertEquals(listOf(ProductType.EYERIDE to address), TallerelDevices.tallerelSDK.product.restoreConnectedWithTypes())
        waitUntil { ble.written(address).size >= 7 }
        // The config starts with volume 15, which is the code that volume 7 uses in
        // volumeIsStoredAndSentToTheEyeRide, followed by the two ring codes with values 255 and 0.
        assertEquals(listOf(erSet(0xf9, 15), erSet(0xf5, 255), erSet(0xf5, 0)), ble.written(address).take(3))
        // The server then lists the product under its device name.
        waitUntil { server.user("rider@example.com")!!.products.keys == setOf("EyeRide_One") }

        button.performClick()
        waitUntil { button.text == "Connect" && !ble.isConnected(address) }
        // Disconnecting also forgets the device, so there is nothing to restore.
        assertTrue(TallerelDevices.tallerelSDK.product.restoreConnectedWithTypes().isEmpty())
        // connected again, it gets the whole config again
        ble.clearWritten(address)
        button.performClick()
        ble.advertise(address)
        assertEquals("EYERIDE_ONE", confirm(true))
        waitUntil { button.text == "Disconnect" && ble.written(address).size >= 7 }
        assertEquals(listOf(erSet(0xf9, 15), erSet(0xf5, 255), erSet(0xf5, 0)), ble.written(address).take(3))

        // The Bluetooth button asks for confirmation before it opens the system Bluetooth
        // settings.
        groups.findViewById<View>(R.id.connectBluetooth).performClick()
        confirm(true)
        waitUntil { shadowOf(groups).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(groups).nextStartedActivity.action)
    }

    @Test
    fun connectAndDisconnectTheSmartControllerAndTheFlicFromTheSelectionDialog() {
        ble.add(remote, "SmartController_1")
        FlicButtons.inRange.add(FlicButton("flic-1"))
        val groups = launchGroups().second
        openSettings(groups)
        val button = groups.findViewById<Button>(R.id.connectRemoteBtn)
        // Both choices go through the same button and dialog; each one is connected and then
        // disconnected before the next.
        for (choice in listOf(R.id.connectSmartController, R.id.connectFlicBtn)) {
            button.performClick()
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(choice) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
            if (choice == R.id.connectSmartController) {
                waitUntil { button.text == "Disconnect" && latestToastText() == "Remote connected." && ble.isConnected(remote) }
            } else waitUntil { button.text == "Disconnect" && FlicConnectionManager.flicButton?.address == "flic-1" }
            button.performClick()
            waitUntil { button.text == "Connect" }
        }
        // Afterwards neither the Flic nor the remote link is left connected.
        assertTrue(FlicConnectionManager.flicButton == null && !ble.isConnected(remote))
    }

    @Test
    fun brightnessIsOffUntilAnEyeRideIsConnectedThenSentWhenChanged() {
        val groups = launchGroups().second
        openSettings(groups)
        groups.findViewById<View>(R.id.btnBrightness).performClick()
        // With no EyeRide connected, the brightness tab only shows a toast.
        waitUntil { latestToastText() == "Connect your headset first." }
        // This Groups instance is finished, so the restored one from restoredTab is the only one
        // shown.
        groups.finish()

        val settings = restoredTab(R.id.btnBrightness)
        waitUntil { settings.findViewById<SeekBar>(R.id.progressLevel)?.isEnabled == true }
        // Setting the progress in code is enough to make the app send the change.
        settings.findViewById<SeekBar>(R.id.progressLevel).progress = 2
        waitUntil { ble.written(eyeRide).isNotEmpty() }
        // Exactly one write of brightness 2 follows, and the config keeps the value.
        assertEquals(listOf(erSet(0xf8, 2)), ble.written(eyeRide))
        assertEquals(2, TallerelDevices.appConfig.hudBrightness)
        // a dropped link turns it off, though the connection is kept for its restore
        TallerelDevices.eyeRideConnection.deviceConnection!!.connectionState.onNext(ConnectionState.DISCONNECTED)
        waitUntil { !settings.findViewById<SeekBar>(R.id.progressLevel).isEnabled }
    }

    @Test
    fun volumeIsStoredAndSentToTheEyeRide() {
        val settings = restoredTab(R.id.btnVolume)
        waitUntil { settings.findViewById<SeekBar>(R.id.progressLevel)?.isEnabled == true }
        settings.findViewById<SeekBar>(R.id.progressLevel).progress = 7
        waitUntil { ble.written(eyeRide).isNotEmpty() }
        assertEquals(listOf(erSet(0xf9, 7)), ble.written(eyeRide))
        // The config is stored as JSON under the ApplicationConfig key in SecurePreferences, so
        // the new volume shows up in that string.
        assertTrue(SecurePreferences(app).getString("ApplicationConfig", "")!!.contains("\"volLevel\": 7"))
    }

    @Test
    fun ringColourIsSentAsTheLedSequenceAndTheRingCanBeSwitchedOff() {
        val settings = restoredTab(R.id.btnRing)
        waitUntil { settings.findViewById<View>(R.id.btnRed)?.isEnabled == true }
        // Red is sent as ring value 0, then the three channel commands for ff 00 00, then ring
        // value 255.
        settings.findViewById<View>(R.id.btnRed).performClick()
        waitUntil { ble.written(eyeRide).size >= 5 }
        // the channel commands carry a second closing byte
        val rgb = listOf(erSet(0xf1, 0xff), erSet(0xf2, 0), erSet(0xf3, 0)).map { it + 0xaa.toByte() }
        assertEquals(listOf(erSet(0xf5, 0)) + rgb + listOf(erSet(0xf5, 255)),
            ble.written(eyeRide))
        ble.clearWritten(eyeRide)
        // Switching the ring off sends ring value 0 alone.
        settings.findViewById<View>(R.id.switchSwitchOffRing).performClick()
        waitUntil { ble.written(eyeRide).isNotEmpty() }
        assertEquals(listOf(erSet(0xf5, 0)), ble.written(eyeRide))
        // each tab replaces the one before, and a gone tab no longer follows the connection
        val errors = rxErrors {
            val tabs = settings.supportFragmentManager.findFragmentByTag("APP_SETTINGS")!!.childFragmentManager
            for ((tab, tag) in listOf(R.id.btnBrightness to "BRIGHTNESS", R.id.btnVolume to "VOLUME", R.id.btnRing to "RING")) {
                settings.findViewById<View>(tab).performClick()
                // Waits until the tab's fragment is attached and the container holds only one
                // child, so the previous tab has really been replaced.
                waitUntil { tabs.findFragmentByTag(tag)?.view?.parent != null &&
                    settings.findViewById<ViewGroup>(R.id.settingsFragmentContainer).childCount == 1 }
            }
            // Pushes DONE onto the connection state, and idling the main looper lets every
            // subscriber handle it inside the rxErrors block.
            TallerelDevices.eyeRideConnection.connectionState.onNext(DeviceConnectionState.DONE)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Throwable>(), errors)
        // back on the ring tab, the switch shows the ring is off
        assertTrue(settings.findViewById<Switch>(R.id.switchSwitchOffRing).isChecked)
    }

    @Test
    fun rememberedDevicesAreRestoredWhenGroupsOpens() {
        remembered(remoteToo = true)
        // use closes the first Groups screen before the second launch.
        launchGroups().first.use {
            waitUntil { latestToastText() == "Devices reconnected." }
            // the toast comes once both are found; the second may still be connecting
            waitUntil { ble.isConnected(eyeRide) && ble.isConnected(remote) }
            waitUntil { TallerelDevices.eyeRideConnection.isConnected && TallerelDevices.smartControlConnection.isConnected }
            waitUntil { ble.written(eyeRide).size >= 8 }
        }
        // Groups opened again restores the EyeRide, which gets the whole config again
        ble.clearWritten(eyeRide)
        launchGroups()
        // The second launch restores the EyeRide again and resends at least 8 config writes.
        waitUntil { TallerelDevices.eyeRideConnection.isConnected && ble.written(eyeRide).size >= 8 }
    }

    @Test
    fun restoreSaysWhenBluetoothIsOffOrTheDevicesAreNotFound() {
        SecurePreferences(app).edit().putString("connectedEyeRide", eyeRide).putString("connectedTypeEyeRide", "EYERIDE").commit()
        // With Bluetooth off, restore gives up at once with its own toast.
        shadowOf(ble.adapter).setEnabled(false)
        launchGroups().first.use { waitUntil { latestToastText() == "Bluetooth is switched off." } }
        shadowOf(ble.adapter).setEnabled(true)
        val clock = TestScheduler()
        // The test clock replaces the computation scheduler, so the restore timeout can be stepped
        // through instead of waited for.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            launchGroups()
            waitUntil {
                // Each poll moves the clock 1 second on until the not-found toast appears, since
                // neither remembered device is in range.
                clock.advanceTimeBy(1, TimeUnit.SECONDS)
                latestToastText() == "The devices could not be reconnected."
            }
        } finally {
            // Puts the real scheduler back even if the wait fails, since RxJavaPlugins handlers
            // are process-wide.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun smartControllerButtonsDriveTheEyeRide() {
        remembered(remoteToo = true)
        launchGroups()
        waitUntil { latestToastText() == "Devices reconnected." && ble.written(eyeRide).size >= 8 }
        // The value notified by the remote tells a short press (1) from a long one (0).
        val short = byteArrayOf(1)
        val long = byteArrayOf(0)
        fun press(button: Constants, how: ByteArray, expected: List<Byte>) {
            ble.clearWritten(eyeRide)
            // Sends the press as a notification on the remote's button characteristic; the app
            // then writes the matching command to the EyeRide.
            ble.notify(remote, button.uuid, how)
            waitUntil { ble.written(eyeRide).isNotEmpty() }
            // a config change made while the previous one is still being sent may go out twice
            assertEquals(listOf(expected), ble.written(eyeRide).distinct())
        }
        // volume stays within 0..15: up at 15 changes nothing (the next press is the only one sent), down then gives 14
        ble.notify(remote, Constants.EYERIDE_REMOTE_VOLUME_UP.uuid, short)
        // Commands that carry no value have length 4 and are followed by the complement of their
        // code, for example 0x26 and 0xd9.
        press(Constants.EYERIDE_REMOTE_NEXT, short, er(0x04, 0x26, 0xd9))
        press(Constants.EYERIDE_REMOTE_VOLUME_DOWN, short, erSet(0xf9, 14))
        // HUD brightness wraps within 0..4: up from the default 5 gives 0
        press(Constants.EYERIDE_REMOTE_VOLUME_UP, long, erSet(0xf8, 0))
        press(Constants.EYERIDE_REMOTE_VOLUME_DOWN, long, er(0x04, 0x29, 0xd6))
        press(Constants.EYERIDE_REMOTE_NEXT, short, er(0x04, 0x2e, 0xd1))
        // While a call is ringing, a long play/pause press sends a different command.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        press(Constants.EYERIDE_REMOTE_PLAY_PAUSE, long, er(0x04, 0x32, 0xcd))
    }

    @Test
    fun flicClicksDriveTheEyeRide() {
        remembered()
        FlicButtons.inRange.add(FlicButton("flic-1"))
        launchGroups()
        // The restore has finished before the Flic connects, so its commands go to a fully
        // configured EyeRide.
        waitUntil { latestToastText() == "Devices reconnected." && ble.written(eyeRide).size >= 8 }
        FlicConnectionManager.connectFlick()
        // the phone is idle: no call is going on
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        val flic = FlicConnectionManager.flicButton!!
        // every app started in this process joined its own pipeline to the one Flic manager: one press is
        // sent once by each, so wait until the writes settle and compare what was sent
        fun settle() {
            // Starting at -1 makes the loop run at least once. It ends when one 200 ms sleep
            // passes with no new writes.
            var count = -1
            while (count != ble.written(eyeRide).size) {
                count = ble.written(eyeRide).size
                Thread.sleep(200)
            }
        }
        fun press(press: () -> Unit, expected: List<Byte>) {
            // Settling before clearing keeps late writes from the previous press out of the new
            // count.
            settle()
            ble.clearWritten(eyeRide)
            press()
            waitUntil { ble.written(eyeRide).isNotEmpty() }
            settle()
            assertEquals(listOf(expected), ble.written(eyeRide).distinct())
        }
        press(flic::click, er(0x04, 0x25, 0xda))
        press(flic::doubleClick, er(0x04, 0x28, 0xd7))
        press(flic::hold, er(0x04, 0x30, 0xcf))
        // With a call in progress, a double click sends the same command as a long play/pause
        // press on a ringing phone.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        press(flic::doubleClick, er(0x04, 0x32, 0xcd))
    }
}
