/*
 * Tracks the device location and derives two flags from its speed: stopped and moving slowly.
 * Provider fixes are requested every 250 ms at high accuracy. Each fix is stored as the last known
 * location and pushed into a shared location subject, and a 250 ms timer re-emits that stored
 * value. The flags change only after startUpdateLocation runs, because it builds the speed
 * pipelines that read the location subject.
 */
package com.tallerel.toolssdk.internal

import android.content.Context
import android.location.Location
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.locationservice.LocationServiceIO
import com.google.android.gms.location.LocationRequest
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

internal class LocationService(context: Context): LocationServiceIO{

    private val rxLocation: ReactiveLocationProvider by lazy {
        ReactiveLocationProvider(context)
    }

    companion object {
        private const val slowSpeed = 10
        private const val stopSpeed = 5
    }

    private var lastKnownLocation: Location = Location("")

    private val locationRequest by lazy {
        LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 250
            fastestInterval = interval
        }
    }

    /**
     * Starts as true, so subscribers see stopped until a 2 s window holds six readings of 5 mph or
     * more.
     */
    private val isStopped: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)
    private val isMovingSlowly: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val location: BehaviorSubject<Location> = BehaviorSubject.create()

    /**
     * This runs after the fields above it are set. If location were declared below this block, the
     * subject would not yet exist when the timer subscribes to it.
     */
    init {
        Observable
            .interval(250, TimeUnit.MILLISECONDS)
            .flatMap {
                // Repeats the stored location on each tick even when no new fix arrives, so the
                // speed windows keep filling.
                Observable.just(lastKnownLocation)
            }.onErrorReturn {
                getLocation().value
            }
            .subscribe(getLocation())
    }

    /** The subscriptions of the latest start; starting again ends the earlier ones. */
    private val updates = CompositeDisposable()

    private fun listenForLocation() {

        updates.add(getLocation()
            .runOnIoObsOnIo()
            .flatMap {
                // For example, 3 m/s becomes 6.71 mph, which rounds to 7: that counts as slow
                // because it is below 10, but not as stopped because it is not below 5.
                Observable.just(it.speed.getMph().roundToInt())
            }
            .doOnNext {
                isMovingSlowly().onNext(it < slowSpeed)
            }
            .filter {
                it < stopSpeed
            }
            .buffer(2000, TimeUnit.MILLISECONDS)
            .flatMap {
                // True when at least six readings in one 2 s window were below 5 mph.
                Observable.just(it.size >= 6)
            }
            .filter { it }
            .subscribe({
                isStopped().onNext(true)
            },{

            }))


        updates.add(getLocation()
            .runOnIoObsOnIo()
            .flatMap {
                Observable.just(it.speed.getMph().roundToInt())
            }
            .filter {
                // Mirror of the stop pipeline: six or more readings of 5 mph or more in a window
                // clear the stopped flag.
                it >= stopSpeed
            }
            .buffer(2000, TimeUnit.MILLISECONDS)
            .flatMap { Observable.just(it.size >= 6) }
            .filter { it }
            .subscribe({
                isStopped().onNext(false)
            },{

            }))
    }

    override fun isStopped(): BehaviorSubject<Boolean> {
        return isStopped
    }

    override fun isMovingSlowly(): BehaviorSubject<Boolean> {
        return isMovingSlowly
    }

    override fun getLocation(): BehaviorSubject<Location> {
        return location
    }


    override fun startUpdateLocation() {
        // Clears before building, because listenForLocation adds its pipelines to this same set.
        updates.clear()
        listenForLocation()
        // Only values are handed on: a failing provider ends its own stream, not the shared
        // location subject, which the timer keeps feeding.
        updates.add(rxLocation.getUpdatedLocation(locationRequest)
            .onErrorReturn{
                getLocation().value
            }
            .doOnNext {
                // Kept so the timer in init repeats it between fixes.
                lastKnownLocation = it
            }
            .subscribe({ getLocation().onNext(it) }, {}))

    }
}
