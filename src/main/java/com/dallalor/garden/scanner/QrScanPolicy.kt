/*
 * Rate-limits camera zoom and tap-to-focus using timestamps the caller supplies. observeCandidate
 * records when a code was last seen, and resetZoomAfterTargetLoss uses that to ease zoom back
 * toward 1x. A zoom change clears the remembered focus point and blocks focusing for a short time.
 */
package com.dallalor.garden.scanner

import kotlin.math.abs
import kotlin.math.hypot

class QrScanPolicy {
    private var lastCandidateAt: Long? = null
    private var lastZoomAt: Long? = null
    private var lastFocusAt: Long? = null
    private var focusTarget: Pair<Float, Float>? = null

    fun observeCandidate(found: Boolean, now: Long) {
        if (found) lastCandidateAt = now
    }

    fun nextZoom(suggested: Float, current: Float, hardwareMax: Float, now: Long): Float? {
        if (!suggested.isFinite() || !current.isFinite() || !hardwareMax.isFinite()
            || current <= 0f || hardwareMax < 1f || suggested < 1f
        ) return null
        if (lastZoomAt?.let { now - it < 600L } == true) return null

        val softwareCeiling = 3f.coerceAtMost(hardwareMax)
        val requested = suggested.coerceIn(1f, softwareCeiling)
        // Each change is capped at a factor of 1.25. Example: current 1.0, suggested 2.5 and
        // hardware max 8 give a ceiling of 3, a request of 2.5, and a limited value of 1.25.
        val limited = requested.coerceIn(current / 1.25f, current * 1.25f).coerceIn(1f, softwareCeiling)
        if (abs(limited - current) < 0.05f) return null

        lastZoomAt = now
        focusTarget = null
        return limited
    }

    fun resetZoomAfterTargetLoss(current: Float, hardwareMax: Float, now: Long): Float? {
        val lastCandidate = lastCandidateAt ?: return null
        if (now - lastCandidate < 2_500L) return null
        // Steps down by at most one 1.25 factor per call, for example from 3.0 to 2.4, and still
        // obeys the 600 ms spacing between zooms.
        return nextZoom(1f, current, hardwareMax, now)
    }

    fun shouldFocus(x: Float, y: Float, now: Long): Boolean {
        if (!x.isFinite() || !y.isFinite() || x !in 0f..1f || y !in 0f..1f) return false
        if (lastZoomAt?.let { now - it < 300L } == true || lastFocusAt?.let { now - it < 1_200L } == true) return false

        val previous = focusTarget
        // Coordinates are normalized to 0..1. A target within 0.08 of the last one, inside 4 s of
        // the last focus, is skipped as a repeat.
        if (previous != null
            && lastFocusAt?.let { now - it < 4_000L } == true
            && hypot((x - previous.first).toDouble(), (y - previous.second).toDouble()).toFloat() < 0.08f
        ) return false

        focusTarget = x to y
        lastFocusAt = now
        return true
    }
}
