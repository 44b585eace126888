/*
 * Command acknowledgement outcomes, matched by rawValue against the 16-bit status field.
 */
package com.dallalor.garden.ota

enum class EspOtaCommandStatus(val rawValue: Int) {
    ACCEPTED(0),
    REFUSED(1),
}
