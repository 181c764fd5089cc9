package com.tallerel.eyelightssdk

import android.Manifest
import android.app.Application
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.tallerel.eyelightssdk.internal.common.Constants
import com.tallerel.eyelightssdk.internal.model.isAlexaCamCall
import com.tallerel.eyelightssdk.internal.model.isEyeRideCommands
import com.tallerel.eyelightssdk.internal.model.isEyeRideConfig
import com.tallerel.eyelightssdk.internal.smartController.SmartController
import com.tallerel.eyelightssdk.open.DeviceConnectionIO
import com.tallerel.eyelightssdk.open.TalleRelSDK
import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandInfo
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.eyelightssdk.open.model.JSONCommandType.*
import com.tallerel.eyelightssdk.open.model.SmartCommand
import com.tallerel.intercom.devices.BleDevices
import com.tallerel.intercom.devices.er
import com.tallerel.intercom.devices.erSet
import com.tallerel.intercom.waitUntil
import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.model.ProductType
import android.bluetooth.BluetoothGatt
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleScanException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeoutException
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EyelightsSdkTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun sendSendWithAnswerAndListenToABoxOverBle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val ble = BleDevices()
        val address = "00:11:22:33:44:0B"
        ble.add(address, "EyeDrive_7")
        val sdk = TalleRelSDK(app)
        var scanned: BluetoothDevice? = null
        sdk.devices.scanDevices().filter { it.address == address }.subscribe { it -> scanned = it }
        waitUntil { scanned != null }
        sdk.devices.stopScan()
        val found = scanned!!
        assertEquals(ProductType.BBB, found.type)
        var connection: DeviceConnectionIO? = null
        sdk.product.connect(found).subscribe { it -> connection = it }
        waitUntil { connection?.isConnected == true }
        val box = connection!!
        assertEquals(listOf(ProductType.BBB to address), sdk.product.restoreConnectedWithTypes())

        box.send(JSONCommand(HELLO_WORLD)).subscribe()
        waitUntil { ble.written(address, Constants.WRITE.uuid).isNotEmpty() }
        box.send(JSONCommand(REAR_CAM_SWITCH, true)).subscribe()
        waitUntil { ble.written(address, Constants.SWITCHER.uuid).isNotEmpty() }
        assertEquals(listOf("{\"c\":\"hello_world\"}".toByteArray().toList()), ble.written(address, Constants.WRITE.uuid))
        assertEquals(listOf(JSONCommand.cameraOn.toList()), ble.written(address, Constants.SWITCHER.uuid))

        waitUntil {
            ble.notify(address, Constants.READ.uuid, "{\"c\":\"left\"}".toByteArray())
            box.listen.value?.command == LEFT
        }
        fun askInfo(firmware: String): JSONCommandInfo {
            var answer: JSONCommand? = null
            val sent = ble.written(address, Constants.WRITE.uuid).size
            box.sendWithAnswer(JSONCommand(GET_INFO)).subscribe { it -> answer = it }
            waitUntil { ble.written(address, Constants.WRITE.uuid).size == sent + 1 }
            ble.notify(address, Constants.READ.uuid,
                "{\"C\":\"get_info\",\"P\":\"{'PROTOCOL':2,'NAME':'box','HW_VERS':'$firmware'}\"}".toByteArray())
            waitUntil { answer != null }
            return answer!!.param as JSONCommandInfo
        }
        val info = askInfo("1.4")
        assertEquals(Triple(2, "BOX", "1.4"), Triple(info.protocol, info.name, info.firmware))
        // asked again, the answer is the one that comes after the command, not the one before it
        assertEquals("1.5", askInfo("1.5").firmware)

        // out of range, the box is looked for again; disconnected meanwhile, it is not
        var attempts = 0
        ble.drop(address) { attempts++ }
        waitUntil { attempts == 1 }
        sdk.product.disconnect(box, true)
        Thread.sleep(1500)
        assertEquals(1, attempts)
        waitUntil { !ble.isConnected(address) }
        assertTrue(sdk.product.restoreConnectedWithTypes().isEmpty())
    }

    @Test
    fun aConnectionThatNeverComesUpIsClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val address = "00:11:22:33:44:0C"
        var gatt: BluetoothGatt? = null
        shadowOf(BleDevices().add(address, "EyeDrive_8")).setGattConnectionInterceptor { gatt = it }
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val device = BluetoothDevice(RxBleClient.create(app).getBleDevice(address))
            val attempt = TalleRelSDK(app).product.connect(device).test()
            waitUntil { gatt != null }
            clock.advanceTimeBy(30, TimeUnit.SECONDS)
            attempt.awaitDone(5, TimeUnit.SECONDS).assertError(TimeoutException::class.java)
            waitUntil { shadowOf(gatt).isClosed }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun aScanEndsWithItsSubscriberAndFailsWhenBluetoothIsOff() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val ble = BleDevices()
        val sdk = TalleRelSDK(app)
        val scanner = shadowOf(ble.adapter.bluetoothLeScanner)
        val scan = sdk.devices.scanDevices().subscribe({}, {})
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        scan.dispose()
        waitUntil { scanner.scanCallbacks.isEmpty() }
        shadowOf(ble.adapter).setEnabled(false)
        sdk.devices.scanDevices().test().awaitDone(5, TimeUnit.SECONDS).assertError(BleScanException::class.java)
    }

    @Test
    fun commandsEncodeByGroupAndDecodeFromText() {
        assertEquals("{\"c\":\"alexa\", \"p\":abc}", String(JSONCommand(ALEXA, "ABC").encode()))
        assertEquals("{\"c\":\"keep_alive\"}", String(JSONCommand(KEEP_ALIVE, 3).encode()))
        assertEquals(er(0x04, 0x31, 0xce), JSONCommand(ER_CALL_PICKUP).encode().toList())
        assertEquals(erSet(0xf8, 100), JSONCommand(ER_HUD_BRIGHTNESS, 100).encode().toList())
        assertEquals(er(0x06, 0xf4, 1, 2, 3), JSONCommand(ER_LED_RGB, byteArrayOf(1, 2, 3)).encode().toList())

        assertEquals(NEAR, JSONCommand.decode("{\"c\":\"near\"}").command)
        assertEquals(UNKNOWN_COMMAND, JSONCommand.decode("not json").command)
        assertEquals(UNKNOWN_COMMAND, JSONCommand.decode("{\"c\":\"no_such_command\"}").command)
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr"))
        try {
            assertEquals("{\"c\":\"get_info\"}", String(JSONCommand(GET_INFO).encode()))
            assertEquals(GET_INFO, JSONCommand.decode("{\"c\":\"get_info\"}").command)
        } finally {
            Locale.setDefault(locale)
        }
        assertNull(JSONCommand.decode("{\"c\":\"get_info\",\"p\":\"{'name':'x'}\"}").param)
        assertEquals(false, JSONCommand.decode(ER_REM_NEXT to byteArrayOf(1)).param)
        assertEquals(true, JSONCommand.decode(ER_REM_NEXT to byteArrayOf(0)).param)

        for (type in JSONCommandType.values()) {
            val groups = listOf(type.isAlexaCamCall(), type.isEyeRideCommands(), type.isEyeRideConfig()).count { it }
            assertEquals(type.toString(), if (type.name.startsWith("ER_") && !type.name.startsWith("ER_REM_")) 1
                else if (type in listOf(ALEXA, REAR_CAM, CALL)) 1 else 0, groups)
        }
    }

    @Test
    fun smartControllerMapsPressesByMenuModeAndCallState() {
        val notifications = PublishSubject.create<JSONCommand>()
        val controller = SmartController(app, notifications)
        val seen = mutableListOf<SmartCommand>()
        controller.command.subscribe { seen.add(it) }
        waitUntil { notifications.hasObservers() }
        fun press(button: JSONCommandType, long: Boolean, expected: SmartCommand) {
            val before = seen.size
            notifications.onNext(JSONCommand(button, long))
            waitUntil { seen.size > before }
            assertEquals(expected, seen.last())
        }
        press(ER_REM_VOLUME_UP, false, SmartCommand.VOLUME_UP)
        press(ER_REM_VOLUME_UP, true, SmartCommand.BRIGHTNESS_UP)
        press(ER_REM_PREV, false, SmartCommand.MUSIC_PREV)
        press(ER_REM_PREV, true, SmartCommand.MENU_RETURN)
        press(ER_REM_PLAY_PAUSE, false, SmartCommand.MUSIC_PLAY_PAUSE)
        press(ER_REM_PLAY_PAUSE, true, SmartCommand.VOICE_COMMAND)
        press(ER_REM_VOLUME_DOWN, true, SmartCommand.HOME_MENU)
        assertTrue(controller.isMenuMode)
        press(ER_REM_VOLUME_UP, false, SmartCommand.MENU_UP)
        press(ER_REM_VOLUME_DOWN, false, SmartCommand.MENU_DOWN)
        press(ER_REM_PREV, false, SmartCommand.MENU_LEFT)
        press(ER_REM_PLAY_PAUSE, false, SmartCommand.MENU_ENTER)
        press(ER_REM_VOLUME_UP, true, SmartCommand.HOME_MENU)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        press(ER_REM_PLAY_PAUSE, false, SmartCommand.CALL_PICKUP)
        press(ER_REM_VOLUME_DOWN, true, SmartCommand.NAVIGATION_APP)
        assertTrue(!controller.isMenuMode)
        notifications.onNext(JSONCommand(LEFT))
        press(ER_REM_NEXT, true, SmartCommand.NAVIGATION_APP)
        assertEquals(15, seen.size)
    }

    @Test
    fun deviceNamesGiveTheProductType() {
        val names = mapOf("EyeDrive-1" to ProductType.BBB, "eyejedi" to ProductType.BJB, "EyeRide_2" to ProductType.EYERIDE,
            "SmartController EyeRide" to ProductType.SMARTCONTROLLER, "ZL-RELAY-9" to ProductType.WiFi,
            "el-cam" to ProductType.WiFi, "Headset" to ProductType.UNKNOWN)
        assertEquals(names, names.mapValues { it.key.getEyelightDevice() })
    }
}
