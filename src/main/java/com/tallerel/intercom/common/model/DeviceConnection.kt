package com.tallerel.intercom.common.model

import com.tallerel.eyelightssdk.open.DeviceConnectionIO
import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.intercom.common.TallerelDevices
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class DeviceConnection {

    private var stateSubscription: Disposable? = null

    /**
     * Assigning a non-null value subscribes to its state and ends the previous connection's;
     * assigning null leaves the state subject untouched.
     */
    var deviceConnection: DeviceConnectionIO? = null
        set(value) {
            field = value
            stateSubscription?.dispose()
            // Mirror the SDK connection state into our own state subject
            stateSubscription = value?.connectionState?.flatMap {
                // CONNECTED maps to DONE, CONNECTING stays CONNECTING, and every other SDK state
                // maps to FAILED.
                return@flatMap when (it) {
                    ConnectionState.CONNECTED -> {
                        Observable.just(
                            DeviceConnectionState.DONE
                        )
                    }
                    ConnectionState.CONNECTING -> {
                        Observable.just(
                            DeviceConnectionState.CONNECTING
                        )
                    }
                    else -> {
                        Observable.just(
                            DeviceConnectionState.FAILED
                        )
                    }
                }
            }?.subscribe {
                connectionState.onNext(it)
            }
        }

    /**
     * Starts at DONE before any connection is assigned.
     */
    val connectionState: BehaviorSubject<DeviceConnectionState> =
        BehaviorSubject.createDefault(DeviceConnectionState.DONE)

    /**
     * DONE counts only while a connection object is held; FAILED, CONNECTING and SCAN read false.
     */
    val isConnected: Boolean
        get() = (this.connectionState.value == DeviceConnectionState.DONE) &&
                (this.deviceConnection != null)

    /**
     * Publishes FAILED even when no connection was held.
     */
    fun disconnect(forget: Boolean) {
        deviceConnection?.let {
            TallerelDevices.tallerelSDK.product.disconnect(
                it,
                forget
            )
        }
        deviceConnection = null
        connectionState.onNext(DeviceConnectionState.FAILED)
    }
}
