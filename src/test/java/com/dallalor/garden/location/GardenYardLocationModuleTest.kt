/*
 * Drives GardenYardLocationModule through Robolectric's LocationManager shadow and main looper.
 * Each request registers a listener that the test feeds with simulated fixes, and running the
 * looper delivers them and fires the module's timers. The cases cover a good fix, stale or
 * inaccurate fixes that are ignored until a timeout, disabled providers, a missing permission and
 * cancelling by request id.
 */
package com.dallalor.garden.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dallalor.garden.RecordingPromise
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import com.facebook.react.bridge.JavaOnlyMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GardenYardLocationModuleTest {
    private val application = RuntimeEnvironment.getApplication()
    private val host = TestHost(application)
    private val module: GardenYardLocationModule = host.module(GardenYardLocationPackage())
    /**
     * The shadow of the LocationManager reached through the host's context, which the module is
     * created with.
     */
    private val locations = shadowOf(host.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Runs the tasks that are due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun requestWithPermission(id: String): RecordingPromise {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return RecordingPromise().also {
            module.getCurrentPosition(id, it)
            // Runs the looper so the request is registered before any fix is simulated.
            idle()
        }
    }

    @Test
    fun `a fresh fix resolves longitude and latitude`() {
        val promise = requestWithPermission("yard")

        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            longitude = 13.4
            latitude = 52.5
            // A 5 m accuracy and a current timestamp make this fix both fresh and accurate.
            accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()

        assertTrue(promise.isResolved)
        val fix = promise.value as JavaOnlyMap
        assertEquals(13.4, fix.getDouble("longitude"), 0.0)
        assertEquals(52.5, fix.getDouble("latitude"), 0.0)
        // Resolving also removes the module's location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun `a stale or inaccurate fix is ignored until the request times out`() {
        val promise = requestWithPermission("yard")

        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            accuracy = 5f
            // This fix is 121 s old, too old to accept.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 121_000_000_000L
        })
        // This fix is current but never gets an accuracy, so hasAccuracy() is false.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Nothing has settled after 19,999 ms, and one more millisecond rejects, so the timeout is
        // 20 s from the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_999))
        assertFalse(promise.isSettled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

        assertEquals("yard_location_timeout", promise.code)
    }

    @Test
    fun `with no fused, network or gps provider enabled it rejects services disabled`() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        // Coarse permission is granted, so the rejection comes from the provider check and not
        // from permissions.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val promise = RecordingPromise()
        module.getCurrentPosition("yard", promise)
        idle()

        assertEquals("yard_location_services_disabled", promise.code)
    }

    @Test
    fun `without permission it rejects permission denied`() {
        // No permission is granted here.
        val promise = RecordingPromise()
        module.getCurrentPosition("yard", promise)
        idle()

        assertEquals("yard_location_permission_denied", promise.code)
    }

    @Test
    fun `cancel rejects the pending request as cancelled`() {
        val promise = requestWithPermission("yard")

        // Cancels by the same id the request used.
        module.cancel("yard")
        idle()

        assertEquals("yard_location_cancelled", promise.code)
        // Cancelling also removes the listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }
}
