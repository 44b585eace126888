/*
 * Decoded acknowledgement naming the command id it answers and its status.
 */
package com.dallalor.garden.ota

data class EspOtaCommandAck(
    val acknowledgedCommandId: Int,
    val status: EspOtaCommandStatus,
)
