/*
 * Message is the reason's name, for example COMMAND_ACK_CRC.
 */
package com.dallalor.garden.ota

class EspOtaProtocolException(
    val reason: EspOtaProtocolError,
) : IllegalArgumentException(reason.name)
