/*
 * Sector acknowledgement outcomes, matched by rawValue against the 16-bit status field.
 */
package com.dallalor.garden.ota

enum class EspOtaSectorStatus(val rawValue: Int) {
    SUCCESS(0),
    CRC_ERROR(1),
    SECTOR_INDEX_ERROR(2),
    PAYLOAD_LENGTH_ERROR(3),
}
