/*
 * Maps remote-button JSON commands to SmartCommand values and publishes them on a BehaviorSubject.
 * The init block subscribes to the incoming stream, drops unknown commands, logs each event and
 * passes on only the five ER_REM button types. handleCommand splits long presses from short ones.
 * The resulting command depends on isMenuMode and on the phone call state read from
 * TelephonyManager.
 */
package com.tallerel.eyelightssdk.internal.smartController

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

import com.tallerel.eyelightssdk.open.SmartControllerIO
import com.tallerel.eyelightssdk.open.model.JSONCommand
import com.tallerel.eyelightssdk.open.model.JSONCommandType
import com.tallerel.eyelightssdk.open.model.JSONCommandType.*
import com.tallerel.eyelightssdk.open.model.SmartCommand
import com.tallerel.eyelightssdk.open.model.SmartCommand.*
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class SmartController(context: Context, commands: Observable<JSONCommand>) : SmartControllerIO {

    private var telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    override val command = BehaviorSubject.create<SmartCommand>()
    /**
     * Starts false; while true, short presses map to menu navigation instead of volume and music
     * control.
     */
    override var isMenuMode = false

    init {
        commands.runOnIoObsOnIo()
            .filter{ it.command != UNKNOWN_COMMAND }
            .doOnEach { Log.d("SmartController", "Command: " + it.value?.command + " long: " + (it.value?.param as? Boolean)) }
            .filter {
                when(it.command) {
                    ER_REM_VOLUME_UP, ER_REM_VOLUME_DOWN, ER_REM_NEXT, ER_REM_PREV, ER_REM_PLAY_PAUSE -> true
                    else -> false
                }
            }
            .subscribe({ handleCommand(it) }, { })

    }

    private fun handleCommand(json: JSONCommand) {
        // A Boolean param of true marks a long press; anything else is a short press.
        when(json.param as? Boolean) {
            true ->  handleLongTouch(json.command)
            else -> handleTouch(json.command)
        }
    }

    private fun handleTouch(type: JSONCommandType) {
        when(type) {
            ER_REM_VOLUME_UP -> command.onNext(if (isMenuMode) MENU_UP else SmartCommand.VOLUME_UP)
            ER_REM_VOLUME_DOWN -> command.onNext(if (isMenuMode) MENU_DOWN else SmartCommand.VOLUME_DOWN)
            ER_REM_NEXT -> command.onNext(if (isMenuMode) MENU_RIGHT else SmartCommand.MUSIC_NEXT)
            ER_REM_PREV -> command.onNext(if (isMenuMode) MENU_LEFT else SmartCommand.MUSIC_PREV)
            ER_REM_PLAY_PAUSE -> {
                // An active call takes priority over menu mode, so play/pause answers the call
                // even while the menu is open.
                command.onNext(when {
                    isOnCall -> SmartCommand.CALL_PICKUP
                    isMenuMode -> MENU_ENTER
                    else -> SmartCommand.MUSIC_PLAY_PAUSE
                })
            }
            else -> {}
        }
    }

    private fun handleLongTouch(type: JSONCommandType) {
        when(type) {
            ER_REM_VOLUME_UP -> command.onNext(if(isMenuMode) HOME_MENU else BRIGHTNESS_UP)
            // Emits based on the old mode before flipping it: outside the menu it sends HOME_MENU
            // and enters menu mode, and inside it sends NAVIGATION_APP and leaves.
            ER_REM_VOLUME_DOWN -> {
                command.onNext(if (isMenuMode) SmartCommand.NAVIGATION_APP else SmartCommand.HOME_MENU)
                isMenuMode = !isMenuMode
            }
            ER_REM_NEXT -> command.onNext(SmartCommand.NAVIGATION_APP)
            ER_REM_PREV -> command.onNext(SmartCommand.MENU_RETURN)
            ER_REM_PLAY_PAUSE -> command.onNext(if (isOnCall) SmartCommand.CALL_DECLINE else SmartCommand.VOICE_COMMAND)
            else -> {}
        }
    }

    /**
     * Ringing and off-hook both count as on call, which lets play/pause pick up and a long press
     * decline.
     */
    override val isOnCall get() = telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE
}
