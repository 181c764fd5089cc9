/*
 * Contract exposing the current location and two motion flags as BehaviorSubjects, which replay
 * their latest value to new subscribers.
 */
package com.tallerel.toolssdk.open.locationservice

import android.location.Location
import io.reactivex.subjects.BehaviorSubject

interface LocationServiceIO {

    fun getLocation() : BehaviorSubject<Location>

    fun isMovingSlowly() : BehaviorSubject<Boolean>

    fun isStopped() : BehaviorSubject<Boolean>

    fun startUpdateLocation()

}
