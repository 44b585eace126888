/*
 * Exposes a one-shot current-position lookup to JavaScript as a React Native bridge module. Each
 * call checks location permission, then creates a FixRequest that listens to the enabled fused,
 * network and gps providers on the main looper. That request settles its promise with the first
 * plausible fix, with a timeout after 20 seconds, or with an error code. Request bookkeeping runs
 * in runnables posted to the main thread, so the requests map is only touched there. Reusing an
 * id, calling cancel, or invalidating the module rejects the pending request with a cancellation
 * code.
 */
package com.dallalor.garden.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class GardenYardLocationModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Posting here keeps the map and every FixRequest on the main thread, whatever thread the
     * bridge calls from.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds pending requests keyed by the caller's id. Cleanup removes an entry once its request
     * settles.
     */
    private val requests = mutableMapOf<String, FixRequest>()
    /**
     * Looked up again on each access rather than cached.
     */
    private val locationManager: LocationManager
        get() = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun getName(): String = "GardenYardLocation"

    @ReactMethod
    fun getCurrentPosition(requestId: String, promise: Promise) {
        main.post {
            // Either the coarse or the fine permission is enough.
            val granted = listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ).any {
                ContextCompat.checkSelfPermission(reactApplicationContext, it) ==
                    PackageManager.PERMISSION_GRANTED
            }
            if (!granted) {
                promise.reject(
                    "yard_location_permission_denied",
                    "Location permission is required",
                )
                // Leaves only the posted lambda, so no request is registered.
                return@post
            }

            // A reused id supersedes the old request, whose promise is rejected as cancelled
            // first.
            requests.remove(requestId)?.finish("yard_location_cancelled")
            // The request is stored before start(), so that start's immediate finish paths remove
            // it again through cleanup instead of leaving a settled entry behind.
            FixRequest(requestId, promise).also { requests[requestId] = it }.start()
        }
    }

    @ReactMethod
    fun cancel(requestId: String) {
        // Unknown or already-settled ids are ignored.
        main.post { requests[requestId]?.finish("yard_location_cancelled") }
    }

    override fun invalidate() {
        // Iterates over a copy because finish removes entries from the map. The work is posted, so
        // it runs after super.invalidate() returns.
        main.post { requests.values.toList().forEach { it.finish("yard_location_cancelled") } }
        super.invalidate()
    }

    /**
     * Listens for updates itself and owns the promise until cleanup marks it completed.
     */
    private inner class FixRequest(
        val id: String,
        val promise: Promise,
    ) : LocationListener {
        /**
         * Stops the promise from being settled twice when the timeout, the callbacks and
         * cancellation all reach it.
         */
        private var completed = false
        /**
         * Each request gets its own runnable, so removeCallbacks drops only this request's
         * timeout.
         */
        private val timeout = Runnable { finish("yard_location_timeout") }

        fun start() {
            try {
                // getProviders(true) returns only enabled providers, which are then narrowed to
                // the three names.
                val providers = locationManager.getProviders(true)
                    .filter { it == "fused" || it == "network" || it == "gps" }
                if (providers.isEmpty()) {
                    finish("yard_location_services_disabled")
                    return
                }
                var listening = false
                providers.forEach {
                    // Each provider is registered on its own, with zero minimum time and distance.
                    // A SecurityException on one is swallowed so the others are still tried.
                    try {
                        locationManager.requestLocationUpdates(
                            it,
                            0L,
                            0f,
                            this,
                            Looper.getMainLooper(),
                        )
                        listening = true
                    } catch (_: SecurityException) {
                    }
                }
                // The 20 000 ms timeout is armed only when at least one registration succeeded.
                if (listening) main.postDelayed(timeout, 20_000) else finish("yard_location_unavailable")
            } catch (_: SecurityException) {
                // Reached when getProviders itself throws a SecurityException.
                finish("yard_location_permission_denied")
            } catch (_: Exception) {
                finish("yard_location_unavailable")
            }
        }

        override fun onLocationChanged(location: Location) {
            // Only accept fixes at most two minutes old, with a valid accuracy and coordinates.
            val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            // Age is the elapsed-realtime difference in milliseconds. A fix from 90 s ago gives 90
            // 000 and is kept. One from 150 s ago gives 150 000 and is ignored while listening
            // continues. A timestamp ahead of now gives a negative age and is also dropped.
            if (age !in 0..120_000 || !location.hasAccuracy() || location.accuracy < 0) return
            if (!location.longitude.isFinite() || !location.latitude.isFinite()) return
            if (Math.abs(location.longitude) > 180 || Math.abs(location.latitude) > 90) return
            // A fix arriving after a timeout or cancel is discarded. When cleanup succeeds, the
            // listener and timeout are already removed before the promise resolves.
            if (!cleanup()) return
            promise.resolve(Arguments.createMap().apply {
                putDouble("longitude", location.longitude)
                putDouble("latitude", location.latitude)
            })
        }

        override fun onProviderEnabled(provider: String) = Unit

        /**
         * Finishes only when none of the three provider names remains enabled. For example,
         * turning off gps while network is still on keeps the request waiting.
         */
        override fun onProviderDisabled(provider: String) {
            val remaining = locationManager.getProviders(true).any {
                it == "fused" || it == "network" || it == "gps"
            }
            if (!remaining) finish("yard_location_services_disabled")
        }

        @Deprecated("Legacy provider callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        /**
         * Every failure path comes through here and rejects only if nothing has settled the
         * request yet.
         */
        fun finish(code: String) {
            if (cleanup()) promise.reject(code, "Unable to obtain garden location")
        }

        /**
         * Returns true only on the first call. Errors from removeUpdates are ignored so the map
         * entry is still dropped.
         */
        private fun cleanup(): Boolean {
            if (completed) return false
            completed = true
            main.removeCallbacks(timeout)
            try {
                locationManager.removeUpdates(this)
            } catch (_: Exception) {
            }
            requests.remove(id)
            return true
        }
    }
}
