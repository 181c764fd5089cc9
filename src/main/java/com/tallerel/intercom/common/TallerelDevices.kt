/*
 * Keeps the app's Bluetooth link to an EyeRide headset and a smart controller, and pushes the
 * stored app settings to the EyeRide. Call initialize first: it creates the SDK and configuration
 * manager that every other method reads, loads the saved config and starts re-applying it on each
 * later config change. restoreConnections and scanDevices find devices, and connect opens each one
 * and stores it in the matching DeviceConnection. Connection progress goes to each connection's
 * connectionState. applyDeviceConfig sends only the settings that differ from prevAppConfig, and
 * subscribeRemoteNotifications turns controller button presses into EyeRide commands or config
 * edits.
 */
package com.tallerel.intercom.common

import android.content.Context
import com.tallerel.eyelightssdk.open.DeviceConnectionIO
import com.tallerel.eyelightssdk.open.TalleRelSDK
import com.tallerel.eyelightssdk.open.model.BluetoothDevice
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.eyelightssdk.open.model.SmartCommand
import com.tallerel.intercom.common.model.ApplicationConfig
import com.tallerel.intercom.common.model.DeviceConnection
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercomsdk.open.model.IntercomProductType
import com.tallerel.toolssdk.open.TallerelTools
import com.tallerel.toolssdk.open.configurationmanager.ConfigurationManagerIO
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.tallerel.toolssdk.open.model.ProductType
import io.reactivex.Observable
import io.reactivex.Single
import timber.log.Timber
import java.util.concurrent.TimeUnit

object TallerelDevices {
    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tallerelSDK: TalleRelSDK

    private lateinit var configurationManager: ConfigurationManagerIO

    // Last config applied to the device; only changed values are sent again
    private var prevAppConfig: ApplicationConfig? = null

    /**
     * Current config, read from the configuration manager's change stream; valid only after
     * initialize has pushed a value into it. Callers edit fields of this instance in place.
     */
    val appConfig get() = configurationManager.changes.value as ApplicationConfig

    /**
     * When true, HUD brightness is sent as 0 by setHUDBrightness and skipped by applyDeviceConfig.
     */
    var isNightMode = false

    var eyeRideConnection = DeviceConnection()
    var smartControlConnection = DeviceConnection()

    /**
     * Resets both connections without forgetting them, then seeds the config stream. The read
     * value is used, or the default config if nothing is stored.
     */
    fun initialize(context: Context) {
        tallerelSDK = TalleRelSDK(context)
        configurationManager = TallerelTools.configurationManager(context)
        eyeRideConnection.disconnect(forget = false)
        smartControlConnection.disconnect(forget = false)

        val config = configurationManager.read(ApplicationConfig::class.java, ApplicationConfig.keyName)
        configurationManager.changes.onNext(config ?: ApplicationConfig.defaultConfig)

        // skip(1) drops the value just pushed, so startup sends nothing to the device; each later
        // change re-runs applyDeviceConfig.
        configurationManager.changes.skip(1)
            .runOnIoObsOnIo()
            .subscribe {
                applyDeviceConfig()
            }
    }

    /**
     * Reconnects previously connected devices and emits DONE once every pending address has
     * connected. It returns FAILED right away if nothing needs restoring or Bluetooth is off.
     */
    fun restoreConnections(activity: IntercomAppActivity): Single<DeviceConnectionState> {
        // Pairs of product type and address; types that already have a live connection are removed
        // so they are not reconnected.
        var uuids = tallerelSDK.product.restoreConnectedWithTypes()
        if (eyeRideConnection.deviceConnection != null) uuids = uuids.filter { it.first != ProductType.EYERIDE }
        if (smartControlConnection.deviceConnection != null) uuids = uuids.filter { it.first != ProductType.SMARTCONTROLLER }
        if (uuids.isEmpty()) return Single.just(DeviceConnectionState.FAILED)
        uuids.forEach { notify(it.first, DeviceConnectionState.SCAN) }
        if (!tallerelSDK.devices.isBluetoothEnabled()) {
            uuids.forEach { notify(it.first, DeviceConnectionState.FAILED) }
            return Single.just(DeviceConnectionState.FAILED)
        }

        // The pending list shrinks as addresses are matched. With (EYERIDE, A) and
        // (SMARTCONTROLLER, B), finding A leaves only B, so a second report of A from the bonded
        // list or the scan is filtered out. Connecting B then empties the list and completes. The
        // timeout errors if no connection result arrives within 30 seconds of the previous one.
        return Single.create { emitter ->
            scanDevices(activity, uuids.map { it.first })
                .filter { device -> uuids.any { it.second == device.address } }
                .doOnNext { device -> uuids = uuids.filter { it.second != device.address } }
                .flatMap { connect(it).toObservable() }
                .timeout(30, TimeUnit.SECONDS)
                .subscribe({
                    // The product type is derived from the connected device's name, not from the
                    // pending list.
                    notify(it.deviceName.getEyelightDevice(), DeviceConnectionState.DONE)
                    if (uuids.isEmpty()) {
                        stopScan()
                        emitter.onSuccess(DeviceConnectionState.DONE)
                    }
                }, {
                    stopScan()
                    // UNKNOWN reaches notify's else branch, so both connections are marked FAILED.
                    notify(ProductType.UNKNOWN, DeviceConnectionState.FAILED)
                    emitter.onError(it)
                    it.printStackTrace()
                })
        }
    }

    /**
     * Needs Bluetooth permission; if it is denied, the stream fails with GenericDataException.
     * Otherwise already bonded devices and live scan results are merged into one stream, so the
     * same device can appear twice.
     */
    fun scanDevices(activity: IntercomAppActivity, type: List<ProductType>) = activity
        .checkBluetoothPermissions()
        .flatMap { permission ->
            if (!permission.granted) Observable.error(GenericDataException())
            else Observable.merge(
                Observable.fromIterable(tallerelSDK.devices.boundedDevices()),
                tallerelSDK.devices.scanDevices()
            ).runOnIoObsOnMain()
        }
        .filter {
            // Of the requested types, an EyeRide passes only if its name contains an underscore;
            // other types pass on type alone.
            if (it.type == ProductType.EYERIDE &&
                type.contains(it.type)) it.name.contains("_")
            else type.contains(it.type)
        }

    fun stopScan() = tallerelSDK.devices.stopScan()

    /**
     * Reports CONNECTING before the SDK call. On success it stores the connection, reports DONE
     * and starts the per-type setup.
     */
    fun connect(device: BluetoothDevice): Single<DeviceConnectionIO> {
        notify(device.name.getEyelightDevice(), DeviceConnectionState.CONNECTING)
        return tallerelSDK.product.connect(device).doOnSuccess {
            storeConnected(it)
            when (it.deviceName.getEyelightDevice().also { notify(it, DeviceConnectionState.DONE) }) {
                ProductType.EYERIDE -> {
                    Shared.userSession?.registerProduct(IntercomProductType.EyeRide, it.deviceName)

                    // Sends the HUD brightness right away, which only happens when adaptive
                    // brightness is on.
                    setHUDBrightness()
                    // A newly connected EyeRide gets the whole config.
                    prevAppConfig = null
                    // With prevAppConfig cleared, every setting counts as changed, so the full
                    // config is sent.
                    applyDeviceConfig()
                }
                ProductType.SMARTCONTROLLER -> {
                    subscribeRemoteNotifications()
                }
                else -> Unit
            }
        }
    }

    /**
     * Persists the current config under its key; the result is neither waited on nor checked.
     */
    fun storeConfig() {
        configurationManager.store(appConfig, ApplicationConfig.keyName).subscribe()
    }

    internal fun setHUDBrightness() {
        if (!appConfig.isAdaptiveBrightness) return
        // Does nothing when no EyeRide is connected; a send failure is only logged.
        eyeRideConnection.deviceConnection?.send(
            JSONCommand(
                command = JSONCommandType.ER_HUD_BRIGHTNESS,
                argument = if (isNightMode) 0 else appConfig.hudBrightness
            )
        )?.subscribe({ }, { Timber.e("setHUDBrightness FAILED: ${it.message ?: ""}") }
        )
    }

    /**
     * Sends volume, LED on/off, LED colour and HUD brightness one after another, each only when it
     * differs from prevAppConfig or prevAppConfig is null. prevAppConfig is updated only after the
     * whole chain succeeds, so a failed step leaves the differences to be sent again on the next
     * call.
     */
    internal fun applyDeviceConfig() {
        eyeRideConnection.deviceConnection?.let { deviceConnection ->
            (
                if (prevAppConfig == null || appConfig.volLevel != prevAppConfig?.volLevel)
                    deviceConnection.send(JSONCommand(JSONCommandType.ER_VOLUME, appConfig.volLevel))
                else Single.just(Unit)
            )
                .flatMap {
                    // LED on is sent as brightness 255 and off as 0.
                    if (prevAppConfig == null || appConfig.isLedOFF != prevAppConfig?.isLedOFF)
                        deviceConnection.send(
                            JSONCommand(
                                command = JSONCommandType.ER_LED_BRIGHTNESS,
                                argument = if (appConfig.isLedOFF) 0 else 255
                            )
                        )
                    else Single.just(Unit)
                }.flatMap {
                    // No null check is needed here: contentEquals against a null prevAppConfig
                    // colour is false, so the colour is sent.
                    if (!appConfig.ledColor.contentEquals(prevAppConfig?.ledColor))
                        setColor(appConfig.ledColor)
                    else Single.just(Unit)
                }.flatMap {
                    if (prevAppConfig == null || appConfig.hudBrightness != prevAppConfig?.hudBrightness) {
                        // In night mode the HUD value is not sent, but it still counts as applied
                        // once the chain succeeds.
                        if (isNightMode) Single.just(Unit)
                        else deviceConnection.send(JSONCommand(JSONCommandType.ER_HUD_BRIGHTNESS, appConfig.hudBrightness))
                    } else Single.just(Unit)
                }.subscribe(
                    { prevAppConfig = ApplicationConfig(appConfig.encoded) },
                    { Timber.e("Update config FAILED: ${it.message ?: ""}") }
                )
        }
    }

    /**
     * Turns the LED off, waits 500 ms, sets red, green and blue from the first three bytes, then
     * turns the LED back to 255 unless it is configured off. The array needs at least three
     * entries. Byte.toInt keeps the sign, so a byte of -56 is sent as -56. Returns a finished
     * Single when no EyeRide is connected.
     */
    internal fun setColor(color: ByteArray) =
        eyeRideConnection.deviceConnection?.let { deviceConnection ->
            deviceConnection.send(JSONCommand(JSONCommandType.ER_LED_BRIGHTNESS, 0))
                .flatMap { Single.timer(500, TimeUnit.MILLISECONDS) }
                .flatMap {
                    deviceConnection.send(JSONCommand(JSONCommandType.ER_LED_RGB_RED, color[0].toInt()))
                        .flatMap { deviceConnection.send(JSONCommand(JSONCommandType.ER_LED_RGB_GREEN, color[1].toInt())) }
                        .flatMap { deviceConnection.send(JSONCommand(JSONCommandType.ER_LED_RGB_BLUE, color[2].toInt())) }
                }
                .flatMap {
                    if (appConfig.isLedOFF) Single.just(Unit)
                    else deviceConnection.send(JSONCommand(JSONCommandType.ER_LED_BRIGHTNESS, 255))
                }
        } ?: Single.just(Unit)

    /**
     * Types other than EYERIDE and SMARTCONTROLLER update both connection states.
     */
    internal fun notify(type: ProductType, state: DeviceConnectionState) =
        when (type) {
            ProductType.EYERIDE -> eyeRideConnection.connectionState.onNext(state)
            ProductType.SMARTCONTROLLER -> smartControlConnection.connectionState.onNext(state)
            else -> {
                eyeRideConnection.connectionState.onNext(state)
                smartControlConnection.connectionState.onNext(state)
            }
        }

    /**
     * Connections of any other type are not kept.
     */
    internal fun storeConnected(device: DeviceConnectionIO) {
        when (device.deviceName.getEyelightDevice()) {
            ProductType.EYERIDE -> eyeRideConnection.deviceConnection = device
            ProductType.SMARTCONTROLLER -> smartControlConnection.deviceConnection = device
            else -> Unit
        }
    }

    /**
     * Does nothing unless a smart controller with a command stream is connected.
     */
    internal fun subscribeRemoteNotifications() {
        smartControlConnection.deviceConnection?.smartController?.command
            ?.runOnIoObsOnIo()
            ?.flatMap {
                Observable.just(
                    when (it) {
                        SmartCommand.VOLUME_UP -> {
                            // Volume goes up or down but stays within 0 to 15, so 15 plus one
                            // stays 15.
                            appConfig.volLevel++
                            if (appConfig.volLevel > 15) appConfig.volLevel = 15
                            JSONCommand(JSONCommandType.ER_VOLUME, appConfig.volLevel)
                        }
                        SmartCommand.VOLUME_DOWN -> {
                            appConfig.volLevel--
                            if (appConfig.volLevel < 0) appConfig.volLevel = 0
                            JSONCommand(JSONCommandType.ER_VOLUME, appConfig.volLevel)
                        }
                        SmartCommand.BRIGHTNESS_UP -> {
                            // Brightness wraps around within 0 to 4: 4 plus one becomes 0, and 0
                            // minus one becomes 4.
                            appConfig.hudBrightness++
                            if (appConfig.hudBrightness > 4) appConfig.hudBrightness = 0
                            JSONCommand(JSONCommandType.ER_HUD_BRIGHTNESS, appConfig.hudBrightness)
                        }
                        SmartCommand.BRIGHTNESS_DOWN -> {
                            appConfig.hudBrightness--
                            if (appConfig.hudBrightness < 0) appConfig.hudBrightness = 4
                            JSONCommand(JSONCommandType.ER_HUD_BRIGHTNESS, appConfig.hudBrightness)
                        }
                        SmartCommand.MENU_UP -> JSONCommand(JSONCommandType.ER_MENU_UP)
                        SmartCommand.MENU_DOWN -> JSONCommand(JSONCommandType.ER_MENU_DOWN)
                        SmartCommand.MENU_LEFT -> JSONCommand(JSONCommandType.ER_MENU_LEFT)
                        SmartCommand.MENU_RIGHT -> JSONCommand(JSONCommandType.ER_MENU_RIGHT)
                        SmartCommand.MENU_ENTER -> JSONCommand(JSONCommandType.ER_ENTER)
                        SmartCommand.MENU_RETURN -> JSONCommand(JSONCommandType.ER_RETURN)
                        // Picking up a call and music play/pause send the same EyeRide command.
                        SmartCommand.CALL_PICKUP -> JSONCommand(JSONCommandType.ER_PLAY_PAUSE)
                        SmartCommand.MUSIC_PLAY_PAUSE -> JSONCommand(JSONCommandType.ER_PLAY_PAUSE)
                        SmartCommand.MUSIC_NEXT -> JSONCommand(JSONCommandType.ER_NEXT_TRACK)
                        SmartCommand.MUSIC_PREV -> JSONCommand(JSONCommandType.ER_PREV_TRACK)
                        SmartCommand.CALL_DECLINE -> JSONCommand(JSONCommandType.ER_CALL_DECLINE)
                        SmartCommand.VOICE_COMMAND -> JSONCommand(JSONCommandType.ER_SIRI)
                        SmartCommand.NAVIGATION_APP -> JSONCommand(JSONCommandType.ER_NAV_APP)
                        SmartCommand.HOME_MENU -> JSONCommand(JSONCommandType.ER_HOME)
                    }
                )
            }?.subscribe { command ->
                if (command.command == JSONCommandType.ER_VOLUME || command.command == JSONCommandType.ER_HUD_BRIGHTNESS)
                    // Volume and brightness commands are not sent from here; only the edited
                    // config is persisted.
                    storeConfig()
                else {
                    // All other commands go straight to the EyeRide if one is connected and are
                    // dropped otherwise.
                    eyeRideConnection.deviceConnection?.send(command)?.subscribe(
                        { Timber.d("Sent: ${command.command}") },
                        { Timber.e("Failed sent command: ${it.message ?: ""}") }
                    )
                }
            }
    }
}
