/*
 * Describes one open device connection: its connection state and incoming JSON commands arrive
 * through BehaviorSubjects, which replay the latest value to new subscribers, while the send
 * methods return a Single.
 */
package com.tallerel.eyelightssdk.open

import com.tallerel.eyelightssdk.open.model.ConnectionState
import com.tallerel.eyelightssdk.open.model.JSONCommand
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

interface DeviceConnectionIO {
    val deviceName: String
    val deviceMac: String
    val connectionState: BehaviorSubject<ConnectionState>
    val listen: BehaviorSubject<JSONCommand>
    val smartController: SmartControllerIO?
    val isConnected: Boolean
    fun send(command: JSONCommand): Single<Unit>
    fun sendWithAnswer(command: JSONCommand): Single<JSONCommand>
}
