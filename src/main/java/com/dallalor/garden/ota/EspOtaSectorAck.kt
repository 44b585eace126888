/*
 * Decoded sector acknowledgement, including the sector index the device expects next.
 */
package com.dallalor.garden.ota

data class EspOtaSectorAck(
    val sectorIndex: Int,
    val status: EspOtaSectorStatus,
    val nextExpectedSectorIndex: Int,
)
