/*
 * Reasons EspOtaProtocol rejects input, one for each failed check, carried by
 * EspOtaProtocolException.
 */
package com.dallalor.garden.ota

enum class EspOtaProtocolError {
    EMPTY_SECTOR,
    SECTOR_TOO_LARGE,
    WRITE_LENGTH_TOO_SMALL,
    SEQUENCE_SPACE_EXHAUSTED,
    COMMAND_ACK_LENGTH,
    COMMAND_ACK_CRC,
    COMMAND_ACK_ID,
    COMMAND_ACK_STATUS,
    SECTOR_ACK_LENGTH,
    SECTOR_ACK_CRC,
    SECTOR_ACK_STATUS,
}
