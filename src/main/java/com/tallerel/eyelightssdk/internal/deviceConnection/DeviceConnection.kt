/*
 * Wraps one BLE device as a DeviceConnectionIO, keeping its connection state and its incoming
 * commands in two behavior subjects. connect() feeds the state subject from the dependencies'
 * connection stream and, on CONNECTED, pipes the bluetooth store's incoming commands for supported
 * product types into listen. send goes straight to the store, while sendWithAnswer pairs a send
 * with a matching reply on listen. The smart controller view is built lazily on that same listen
 * subject when the device name maps to SMARTCONTROLLER.
 */
package com.tallerel.eyelightssdk.internal.deviceConnection

import android.content.Context
import android.util.Log

import com.tallerel.eyelightssdk.internal.smartController.SmartController
import com.tallerel.eyelightssdk.open.DeviceConnectionIO
import com.tallerel.eyelightssdk.open.SmartControllerIO
import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.model.ProductType
import com.polidea.rxandroidble2.RxBleDevice

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

internal class DeviceConnection(private val context: Context, device: RxBleDevice) :
    DeviceConnectionIO {
    private val dependencies = DeviceConnectionDependencies(device)

    /**
     * Seeded with DISCONNECTED so a subscriber gets a state even before connect() runs.
     */
    override val connectionState: BehaviorSubject<ConnectionState> by lazy {
        BehaviorSubject.createDefault(ConnectionState.DISCONNECTED)
    }
    /**
     * Seeded with an UNKNOWN_COMMAND placeholder, which is the replayed value that sendWithAnswer
     * drops with skip(1) until a real command arrives.
     */
    override val listen: BehaviorSubject<JSONCommand> by lazy {
        BehaviorSubject.createDefault(JSONCommand(JSONCommandType.UNKNOWN_COMMAND))
    }

    internal fun connect() {
        // Published before the subscription starts, so observers see CONNECTING even while the
        // connection stream has not emitted yet.
        connectionState.onNext(ConnectionState.CONNECTING)
        // Every state from the stream is republished before the filter, so connectionState mirrors
        // the stream while only CONNECTED starts forwarding commands.
        dependencies.connect().runOnIoObsOnIo().doOnNext { connectionState.onNext(it) }
            .filter { it == ConnectionState.CONNECTED }
            .subscribe({ state ->
                // Once connected, forward incoming commands for known devices to the listen subject
                when (val eyelightDevice = dependencies.device.name?.getEyelightDevice()) {
                    // The !! cannot fail here, because a null name gives a null eyelightDevice and
                    // falls to the else branch.
                    ProductType.SMARTCONTROLLER, ProductType.BJB, ProductType.BBB -> dependencies.bluetoothStore.listen(eyelightDevice!!)
                        .subscribe({ this.listen.onNext(it) }, {})
                    else -> {
                    }
                }
            }, {
                // On a stream error the state goes back to DISCONNECTED, so observers are not left
                // on CONNECTING or CONNECTED.
                connectionState.onNext(ConnectionState.DISCONNECTED)
                Log.e("connect", it.message ?: "")
            })
    }

    internal fun disconnect() {
        dependencies.disconnect()
    }

    override val isConnected: Boolean
        get() = dependencies.isConnected()
    override val deviceName: String
        get() = dependencies.device.name ?: ""
    override val deviceMac: String
        get() = dependencies.device.macAddress

    private var _smartController: SmartControllerIO? = null
    override val smartController: SmartControllerIO?
        get() {
            // The name is checked on each access, so any other product type gets null and no
            // controller is created.
            if (deviceName.getEyelightDevice() != ProductType.SMARTCONTROLLER) return null
            if (_smartController == null) {
                _smartController = SmartController(context, listen)
            }
            return _smartController
        }

    override fun send(command: JSONCommand): Single<Unit> = dependencies.bluetoothStore.send(command)

    override fun sendWithAnswer(command: JSONCommand): Single<JSONCommand> {
        // Single.zip subscribes to listen before calling send, so a reply that arrives right after
        // the command goes out is still caught; the value listen replays on subscribing is skipped,
        // as it came before the command. Replies are matched on the command field only. If
        // no match arrives within 2 seconds, the Single fails with a timeout.
        return Single.zip(listen.skip(1).skipWhile { it.command != command.command }
            .timeout(2, TimeUnit.SECONDS).firstOrError(),
            send(command),
            BiFunction { answer: JSONCommand, _: Unit -> answer })
    }

}
