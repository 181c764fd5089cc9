package com.tallerel.eyelightssdk.internal.deviceConnection

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.tallerel.eyelightssdk.internal.common.BaseBluetoothDataStore
import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.toolssdk.open.extensions.getEyelightDevice
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.model.ProductType
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Connection handling and data store of a single BLE device.
 */
internal data class DeviceConnectionDependencies(val device: RxBleDevice) {
    //Custom data store
    internal var bleConnection: RxBleConnection? = null
    /**
     * Holds a property reference, not a value, so the store always reads the current connection,
     * including null after a reset.
     */
    internal val bluetoothStore: BaseBluetoothDataStore by lazy {
        BaseBluetoothDataStore(::bleConnection)
    }

    private var isConnected = false
    fun isConnected() = isConnected

    private var connectionStateEmitter: ObservableEmitter<ConnectionState>? = null
    private var deviceStates: Disposable? = null
    private var deviceConnection: Disposable? = null

    /**
     * This replaces the process-wide RxJava error handler each time an instance is created.
     */
    init {
        //manage error handler
        RxJavaPlugins.setErrorHandler { e ->
            Log.e("RxJava.ErrorHandler", e.message ?: "")

            if (e is UndeliverableException) {
                // Merely log undeliverable exceptions
                Log.e("UndeliverableException", e.cause?.message ?: "")
            } else if ((e is IOException) || (e is SocketException) || (e is InterruptedException)) {
                // Fine, some blocking code was interrupted by a dispose call
            } else if ((e is NullPointerException) || (e is IllegalArgumentException)) {
                // That's likely a bug in the application
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(
                    Thread.currentThread(),
                    e
                )
            } else if (e is IllegalStateException) {
                // That's a bug in RxJava or in a custom operator
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(
                    Thread.currentThread(),
                    e
                )
            }
        }
    }

    /**
     * Deadline until which a lost connection is restored
     */
    private var restoreConnectionDeadline : Date? = null

    private fun listenForConnectionState(){
        deviceStates =  device.observeConnectionStateChanges()
            .doOnNext {
                Log.d("connectionState", it?.name ?: "")
            }
            .filter { it == RxBleConnection.RxBleConnectionState.DISCONNECTED }
            .subscribe({
                // The deadline is set only on the first drop, so repeated DISCONNECTED events
                // during a restore never push it further out.
                if (restoreConnectionDeadline == null) {
                    restoreConnectionDeadline = Calendar.getInstance().apply {
                        time = Date()
                        add(Calendar.SECOND, 30)
                    }.time
                }
                connectionStateEmitter?.onNext(ConnectionState.DISCONNECTED)
            },{
                isConnected = false
                connectionStateEmitter?.onNext(ConnectionState.DISCONNECTED)
            }, {
                Log.d("connectionState", "onComplete")
            })
    }

    private fun resetConnection(){
        deviceConnection?.dispose()
        deviceConnection = null

        deviceStates?.dispose()
        deviceStates = null

        isConnected = false
        bleConnection = null
    }

    private fun setParams(connection: RxBleConnection) {
        // Request a higher connection priority.
        // Caution! Use with care and avoid frequently toggling as it affects the battery life.
        // See documentation of requestConnectionPriority() method for more details.
        connection.requestConnectionPriority(
            BluetoothGatt.CONNECTION_PRIORITY_HIGH,
            500L,
            TimeUnit.MILLISECONDS
        )
            .subscribe({}, {e ->
                Log.e("connectionPriority", e.message ?: "")

            })

        // You may want to MTU change after each connection as it will be lost after disconnection due
        // to Android internals. Also note that some operations require bigger MTU than the others.
        // There is no problem if you invoke this method with the same value multiple times -
        // it won't be invoked twice indeed.
        if (device.name?.getEyelightDevice() != ProductType.WiFi
            && device.name?.getEyelightDevice() != ProductType.EYERIDE
            && device.name?.getEyelightDevice() != ProductType.SMARTCONTROLLER) {
            // A null device name also gets this request, because null differs from each excluded
            // type.
            connection.requestMtu(182)
                .subscribe({ mtu ->
                }, { e ->
                    Log.e("requestMtu", e.message ?: "")
                })
        }
    }

    private fun connectDevice(){
        // Disposes any earlier state listener and connection first, so repeated calls never stack
        // subscriptions.
        resetConnection()

        // Subscribes before establishing the connection, so a drop during the attempt is also
        // seen.
        listenForConnectionState()

        // Bonding is only requested for BJB devices; a null name skips it.
        if (device.name?.getEyelightDevice() == ProductType.BJB) {
            device.bluetoothDevice.createBond()
        }

        deviceConnection = device.establishConnection(true) // <-- autoConnect flag
            .doOnSubscribe {
                connectionStateEmitter?.onNext(ConnectionState.CONNECTING)
            }
            .subscribe({ connection ->
                setParams(connection)

                bleConnection = connection

                isConnected = true
                connectionStateEmitter?.onNext(ConnectionState.CONNECTED)
                // Clearing the deadline gives the next connection loss a fresh 30-second window.
                restoreConnectionDeadline = null
            },{ e ->
                Log.d("establishConnection", e.message ?: "error")
            })
    }

    fun connect(): Observable<ConnectionState>{
        // Each subscription replaces the stored emitter, so only the latest subscriber receives
        // state changes.
        return Observable.create<ConnectionState> { emitter ->
            connectionStateEmitter = emitter
            connectDevice()

        }.runOnIoObsOnIo().doOnNext {
            // Retries only while a restore deadline is set and not yet passed, e.g. a drop at
            // 10:00:00 gives reconnect attempts until 10:00:30. After that, DISCONNECTED is passed
            // on without a retry.
            val restoreDeadline = restoreConnectionDeadline
            if (it == ConnectionState.DISCONNECTED &&
                restoreDeadline != null &&
                Date().compareTo(restoreDeadline) <= 0
            ) {
                resetConnection()
                // Blocks the thread that delivers this event for one second before reconnecting.
                Thread.sleep(1000)
                connectDevice()
            }
        }
    }

    fun disconnect(){
        // No restore follows a disconnect asked for, even within a drop's restore window.
        restoreConnectionDeadline = null
        connectionStateEmitter?.onNext(ConnectionState.DISCONNECTED)
        connectionStateEmitter?.onComplete()
        // Once cleared, later state events are dropped instead of reaching a completed emitter.
        connectionStateEmitter = null

        resetConnection()
    }
}
