/*
 * Exception carrying a wire error code and whether a retry may succeed.
 */
package com.dallalor.garden.ota

class LightOtaFailure(
  val code: LightOtaErrorCode,
  val retryable: Boolean,
) : Exception(code.wireValue)
