/*
 * Turns JSONCommand values into BLE characteristic writes and turns device notifications back into
 * JSONCommand streams, over a connection supplied by a lambda. send picks a characteristic and
 * payload from the command type, writes it, and maps the written bytes to Unit. listen picks which
 * characteristics to subscribe to from the product type and decodes each notification. When no
 * connection is available, both methods return an error stream built from GenericDataException
 * rather than throwing.
 */
package com.tallerel.eyelightssdk.internal.common

import android.util.Log
import com.tallerel.eyelightssdk.internal.model.isEyeRideCommands
import com.tallerel.eyelightssdk.internal.model.isEyeRideConfig
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.model.ProductType
import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The lambda is called again on every send or listen, so each call uses whatever connection exists
 * at that moment, and null means none.
 */
class BaseBluetoothDataStore(private var bleConnection: () -> RxBleConnection?) {

    /**
     * sends a command to the connected device
     * @param command command to send
     *
     * @return Single<Unit> return a single when the command was sent correctly or an error
     */
    internal fun send(command: JSONCommand): Single<Unit> =
        bleConnection()?.run {
            // The camera switch gets a fixed payload: a param of exactly true writes cameraOn,
            // while false, null or a non-Boolean param writes cameraOff.
            when (command.command) {
                JSONCommandType.REAR_CAM_SWITCH -> writeCharacteristic(
                    Constants.SWITCHER.uuid,
                    if ((command.param as? Boolean) == true) JSONCommand.cameraOn else JSONCommand.cameraOff
                )
                    .runOnIoObsOnIo()
                    .flatMap { Single.just(Unit) }
                else -> writeCharacteristic(
                    when {
                        // Commands in either EyeRide category go to the EYERIDE characteristic;
                        // every other command goes to WRITE as the encoded payload.
                        command.command.isEyeRideCommands() -> Constants.EYERIDE.uuid
                        command.command.isEyeRideConfig() -> Constants.EYERIDE.uuid
                        else -> Constants.WRITE.uuid
                    },
                    command.encode()
                )
                    .runOnIoObsOnIo()
                    .doOnError {
                        // Only this branch logs failures, with an empty message if the error has
                        // none; the error still reaches the subscriber.
                        Log.e("writeCharacteristic", it.message ?: "")
                    }
                    .flatMap { Single.just(Unit) }
            }
        } ?: Single.error(GenericDataException())

    /**
     *  listens to notifications from the connected device
     *
     * @param type Product Type whose notifications we will listen to
     * @return Observable<JSONCommand> an observable with the notifications from the device
     */
    internal fun listen(type: ProductType): Observable<JSONCommand> =
        bleConnection()?.run {
            // Product types other than the three listed return GenericDataException instead of a
            // stream.
            when (type) {
                // setupNotification emits an inner observable of byte arrays; the first flatMap
                // flattens it, and each notification is read as US-ASCII text and decoded into a
                // JSONCommand.
                ProductType.BJB, ProductType.BBB -> setupNotification(Constants.READ.uuid)
                    .runOnIoObsOnIo()
                    .flatMap { it }
                    .flatMap { Observable.just(JSONCommand.decode(String(it, Charsets.US_ASCII))) }
                // Five remote-button characteristics are subscribed separately and merged, so
                // commands arrive in notification order, and an error from any one ends the merged
                // stream.
                ProductType.SMARTCONTROLLER ->
                    Observable.merge(
                        listOf(
                            setupNotification(Constants.EYERIDE_REMOTE_NEXT.uuid)
                                .flatMap { it }
                                .flatMap {
                                    // Each payload is tagged with its button type, because the
                                    // characteristic it came from tells which button it was;
                                    // decode then receives the type with the raw bytes.
                                    Observable.just(Pair(JSONCommandType.ER_REM_NEXT, it))
                                },
                            setupNotification(Constants.EYERIDE_REMOTE_PREV.uuid)
                                .flatMap { it }
                                .flatMap {
                                    Observable.just(Pair(JSONCommandType.ER_REM_PREV, it))
                                },
                            setupNotification(Constants.EYERIDE_REMOTE_PLAY_PAUSE.uuid)
                                .flatMap { it }
                                .flatMap {
                                    Observable.just(Pair(JSONCommandType.ER_REM_PLAY_PAUSE, it))
                                },
                            setupNotification(Constants.EYERIDE_REMOTE_VOLUME_UP.uuid)
                                .flatMap { it }
                                .flatMap {
                                    Observable.just(Pair(JSONCommandType.ER_REM_VOLUME_UP, it))
                                },
                            setupNotification(Constants.EYERIDE_REMOTE_VOLUME_DOWN.uuid)
                                .flatMap { it }
                                .flatMap {
                                    Observable.just(Pair(JSONCommandType.ER_REM_VOLUME_DOWN, it))
                                }
                        )
                    )
                        .runOnIoObsOnIo()
                        .flatMap { Observable.just(JSONCommand.decode(it)) }
                else -> Observable.error(GenericDataException())
            }
        } ?: Observable.error(GenericDataException())
}
