/*
 * Tests pure scanning rules with explicit millisecond timestamps: QrReadGate's repeat filter and
 * QrScanPolicy's zoom, zoom reset and focus spacing.
 */
package com.dallalor.garden.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QrScanRulesTest {
  @Test
  fun `the read gate drops a repeat within 1,5 s and blank values`() {
    val gate = QrReadGate()
    assertTrue(gate.accept("lamp", 10_000))
    // 11,499 is 1,499 ms after the accepted read, so it is dropped, while 11,500 passes; a blank
    // value is dropped outright.
    assertFalse(gate.accept("lamp", 11_499))
    assertFalse(gate.accept(" ", 11_600))
    assertTrue(gate.accept("lamp", 11_500))
    assertTrue(gate.accept("valve", 11_501))
  }

  @Test
  fun `zoom moves at most 25 percent a step, one step per 600 ms, up to 3x`() {
    val policy = QrScanPolicy()
    assertEquals(1.25f, policy.nextZoom(3f, 1f, 10f, 0)!!, 0.001f)
    assertNull(policy.nextZoom(3f, 1.25f, 10f, 599))
    // Each step multiplies by 1.25, so 1.25 becomes 1.5625. It is capped at 3 and at the third
    // argument: 1.9 gives 2 when that is 2.
    assertEquals(1.5625f, policy.nextZoom(3f, 1.25f, 10f, 600)!!, 0.001f)
    assertEquals(3f, policy.nextZoom(5f, 2.9f, 10f, 1_200)!!, 0.001f)
    assertEquals(2f, policy.nextZoom(3f, 1.9f, 2f, 1_800)!!, 0.001f)
  }

  @Test
  fun `zoom steps back toward 1x after 2,5 s without a candidate`() {
    val policy = QrScanPolicy()
    assertNull(policy.resetZoomAfterTargetLoss(2f, 3f, 0))
    policy.observeCandidate(true, 1_000)
    assertNull(policy.resetZoomAfterTargetLoss(2f, 3f, 3_499))
    // 3,500 is 2,500 ms after the candidate at 1,000, and zoom 2 steps down to 1.6, which is 2
    // divided by 1.25.
    assertEquals(1.6f, policy.resetZoomAfterTargetLoss(2f, 3f, 3_500)!!, 0.001f)
  }

  @Test
  fun `focus is spaced in time and skips a point near the last one`() {
    val policy = QrScanPolicy()
    assertTrue(policy.shouldFocus(0.5f, 0.5f, 10_000))
    assertFalse(policy.shouldFocus(0.9f, 0.9f, 11_199))
    assertFalse(policy.shouldFocus(0.55f, 0.55f, 11_200))
    assertTrue(policy.shouldFocus(0.9f, 0.9f, 11_200))
    policy.nextZoom(3f, 1f, 3f, 20_000)
    // A zoom step at 20,000 holds focus back for 300 ms.
    assertFalse(policy.shouldFocus(0.1f, 0.1f, 20_299))
    assertTrue(policy.shouldFocus(0.1f, 0.1f, 20_300))
  }
}
