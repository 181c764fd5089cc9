package com.tallerel.toolssdk.open.locationservice

import android.location.Location
import io.reactivex.subjects.BehaviorSubject

interface LocationServiceIO {

    /**
     * Late subscribers get the most recent location immediately.
     */
    val location : BehaviorSubject<Location>

    val isMovingSlowly : BehaviorSubject<Boolean>

    val isStopped : BehaviorSubject<Boolean>

    fun startUpdateLocation()

}
