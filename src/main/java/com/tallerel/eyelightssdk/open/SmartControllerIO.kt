/*
 * Exposes menu and call flags plus a stream replaying the latest SmartCommand.
 */
package com.tallerel.eyelightssdk.open

import com.tallerel.eyelightssdk.open.model.SmartCommand
import io.reactivex.subjects.BehaviorSubject

interface SmartControllerIO {
    val isMenuMode: Boolean
    val isOnCall: Boolean
    val command: BehaviorSubject<SmartCommand>
}
