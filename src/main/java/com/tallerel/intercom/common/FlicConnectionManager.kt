/*
 * Turns presses of a paired Flic button into EyeRide commands. connectFlick scans for a button,
 * reports progress on flicStatus and attaches a listener that pushes each press onto flicAction.
 * The pipeline started by initialize drops presses while a call notification is showing, maps each
 * remaining press to one JSONCommand and sends it over the EyeRide device connection. Each call to
 * initialize adds one more subscription to flicAction.
 */
package com.tallerel.intercom.common

import android.content.Context
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.common.model.FlicAction
import com.tallerel.intercom.common.uiItems.notifications.CallNotification
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import flicbutton.FlicButton
import flicbutton.FlicButtons
import timber.log.Timber

object FlicConnectionManager {
    /**
     * New subscribers get the latest state at once; it reads FAILED until a scan finds a button.
     */
    val flicStatus: BehaviorSubject<DeviceConnectionState> = BehaviorSubject.createDefault(DeviceConnectionState.FAILED)
    /**
     * Presses pushed before initialize has subscribed are lost, because this subject keeps no
     * history.
     */
    val flicAction: PublishSubject<FlicAction> = PublishSubject.create()
    var flicButton: FlicButton? = null
        private set

    /**
     * Turns every press of the paired button, while no call prompt is shown, into an EyeRide command.
     */
    fun initialize(context: Context) {
        // If the filter or the mapping throws, this subscription ends and later presses are no
        // longer forwarded.
        flicAction.filter(IsNotCallVisible).flatMap(ToCommand).subscribe(SendCommand, LogError)
    }

    fun connectFlick() {
        flicStatus.onNext(DeviceConnectionState.SCAN)
        // The callback gets null when no button was found; flicButton is overwritten with that
        // null.
        FlicButtons.scan { button ->
            flicButton = button
            button?.listener = {
                flicAction.onNext(when (it) {
                    FlicButton.Press.CLICK -> FlicAction.CLICK
                    FlicButton.Press.DOUBLE_CLICK -> FlicAction.DOUBLE
                    FlicButton.Press.HOLD -> FlicAction.LONG
                })
            }
            // Set after the listener is attached, so DONE means presses are already being
            // forwarded.
            flicStatus.onNext(if (button == null) DeviceConnectionState.FAILED else DeviceConnectionState.DONE)
        }
    }

    fun disconnectFlick() {
        // Forgets the button before dropping the reference, so that FlicButtons still gets the
        // instance.
        flicButton?.let { FlicButtons.forget(it) }
        flicButton = null
        flicStatus.onNext(DeviceConnectionState.FAILED)
    }

    private object ToCommand : Function<FlicAction, ObservableSource<out JSONCommand>>{
        override fun apply(action: FlicAction): ObservableSource<out JSONCommand> {
            val command =
                    when(action) {
                        FlicAction.CLICK -> JSONCommand(JSONCommandType.ER_PLAY_PAUSE)
                        // A double click declines an ongoing call, otherwise it confirms
                        FlicAction.DOUBLE -> if(Shared.isOnCall()) {
                            JSONCommand(JSONCommandType.ER_CALL_DECLINE)
                        } else {
                            JSONCommand(JSONCommandType.ER_ENTER)
                        }
                        FlicAction.LONG -> JSONCommand(JSONCommandType.ER_SIRI)
                    }

            return Observable.just(command)
        }
    }

    /**
     * Presses are dropped rather than held back while the prompt is shown.
     */
    private object IsNotCallVisible : Predicate<FlicAction> {
        override fun test(action: FlicAction): Boolean =
               !CallNotification.isVisible()
    }

    private object SendCommand : Consumer<JSONCommand> {
        override fun accept(command: JSONCommand) {
            // With no device connection, the command is dropped without an error.
            val single = TallerelDevices.eyeRideConnection.deviceConnection?.send(command)
            single?.subscribe(OnSent, LogSendError)
        }
    }

    private object OnSent : Consumer<Unit> {
        override fun accept(result : Unit) {
        }
    }

    private object LogSendError : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // A throwable with no message is logged as an empty string.
            Timber.e(throwable.message ?: "")
        }
    }

    private object LogError : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Timber.e(throwable.message ?: "")
        }
    }
}
