/*
 * Drives the location service of TallerelTools with fixes pushed through a PublishSubject and time
 * from a TestScheduler. It checks when the service reports moving slowly and stopped, that a
 * failing provider leaves its timed output running, and which AdaptiveVolSpeed band each speed
 * falls in. The computation scheduler is replaced by the TestScheduler, so the service's timers
 * move only through at(), and io work runs at once on the calling thread. startService swaps in
 * the test provider by reflection before startUpdateLocation subscribes to it.
 */
package com.tallerel.toolssdk

import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationRequest
import com.tallerel.intercom.common.model.AdaptiveVolSpeed.*
import com.tallerel.intercom.common.model.speedInterval
import com.tallerel.toolssdk.internal.getMph
import com.tallerel.toolssdk.open.TallerelTools
import com.tallerel.toolssdk.open.locationservice.LocationServiceIO
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    /**
     * Time starts at 0 and moves only when at() advances it.
     */
    private val clock = TestScheduler()
    /**
     * onNext here is one fix from the provider and onError a provider failure.
     */
    private val fixes = PublishSubject.create<Location>()

    @Before
    fun clock() {
        // Installed before each test, so the service's timers land on the TestScheduler when
        // startService starts them.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    /** The fused provider of Play services is absent here: this provider hands on the fixes the test gives. */
    private fun startService(): LocationServiceIO {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val service = TallerelTools.locationService(context)
        val provider = object : ReactiveLocationProvider(context) {
            override fun getUpdatedLocation(request: LocationRequest): Observable<Location> = fixes
        }
        // rxLocation$delegate is the backing field Kotlin makes for a by lazy property named
        // rxLocation. Setting it to lazyOf(provider) before startUpdateLocation means the service
        // never builds its own provider. Renaming that property breaks this lookup.
        service.javaClass.getDeclaredField("rxLocation\$delegate").apply { isAccessible = true }
            .set(service, lazyOf(provider))
        service.startUpdateLocation()
        return service
    }

    /**
     * Location.speed is in metres per second, and getMph turns it into mph.
     */
    private fun fix(metresPerSecond: Float) = fixes.onNext(Location("fused").apply { speed = metresPerSecond })
    private fun at(ms: Long) = clock.advanceTimeTo(ms, TimeUnit.MILLISECONDS)
    private fun LocationServiceIO.state() = isMovingSlowly().value to isStopped().value

    @Test
    fun fixesTellMovingSlowlyAndStopped() {
        val service = startService()
        // Before any fix the service reports not slow and stopped.
        assertEquals(false to true, service.state())
        fix(10f)
        at(2000)
        assertEquals(false to false, service.state())
        fix(1f)
        // 1 m/s is about 2.2 mph, so the service reports slow at once with no clock step, but it
        // reports stopped only after the next timer step.
        assertEquals(true to false, service.state())
        at(4000)
        assertEquals(true to true, service.state())
    }

    @Test
    fun slowAndStopRules() {
        // getMph returns mph unrounded: 10 m/s × 2.2369 = 22.369. The rounding in the comments
        // below happens after it.
        assertEquals(22.369f, 10f.getMph(), 0.001f)
        val service = startService()
        fix(4.3f) // 9.6 rounds to 10: not slow
        assertEquals(false, service.isMovingSlowly().value)
        // 4.2 m/s is 9.395 mph, which rounds to 9, so the service reports slow at once.
        fix(4.2f)
        assertEquals(true, service.isMovingSlowly().value)
        fix(2.1f) // 4.7 rounds to 5: moving
        at(2000)
        // The window up to 2000 holds moving readings, so the service does not report stopped.
        assertEquals(false, service.isStopped().value)
        // the next window holds 4 moving readings, then 5 at 2.0 m/s (4.5 rounds to 4): not enough to stop
        at(2750); fix(2f)
        at(4000)
        assertEquals(false, service.isStopped().value)
        at(6000)
        // From 4000 to 6000 every reading is 2.0 m/s (4.47 mph, rounding to 4), so the service now
        // reports stopped.
        assertEquals(true, service.isStopped().value)
    }

    @Test
    fun aFailingProviderLeavesTheLocationGoingAndAStartAgainReplacesTheFirst() {
        val service = startService()
        // Starting again right after startService, one fix below still gives exactly one value, so
        // the second start replaced the first rather than adding a second stream.
        service.startUpdateLocation()
        val seen = service.getLocation().test()
        fix(3f)
        assertEquals(1, seen.valueCount())
        // The provider stream fails here, but getLocation must neither fail nor complete.
        fixes.onError(SecurityException("no location permission"))
        val before = seen.valueCount()
        at(250) // the timer still repeats the latest fix
        assertEquals(before + 1, seen.valueCount())
        seen.assertNotTerminated()
    }

    @Test
    fun speedBands() {
        // Each pair brackets one band bound: 16.6 and 16.7, 24.9 and 25, 30.5 and 30.6.
        assertEquals(listOf(LOW, LOW, MEDIUM, MEDIUM, HIGH, HIGH, HIGHEST),
            listOf(0f, 16.6f, 16.7f, 24.9f, 25f, 30.5f, 30.6f).map { it.speedInterval })
    }
}
