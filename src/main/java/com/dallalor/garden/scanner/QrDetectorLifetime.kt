/*
 * Counts in-flight detector uses so that closing waits for the last release, and acquire refuses
 * new uses once closed.
 */
package com.dallalor.garden.scanner

/**
 * Defers closing the detector until every acquired slot has been released.
 */
internal class QrDetectorLifetime(private val closeDetector: () -> Unit) {
  private var inFlight = 0

  @Volatile
  var isClosed = false
    private set

  @Synchronized
  fun acquire(): Boolean {
    if (isClosed) return false
    inFlight += 1
    return true
  }

  @Synchronized
  fun release() {
    check(inFlight > 0)
    inFlight -= 1
    // The last release after close runs the close callback.
    if (isClosed && inFlight == 0) closeDetector()
  }

  @Synchronized
  fun close() {
    if (isClosed) return
    isClosed = true
    if (inFlight == 0) closeDetector()
  }
}
