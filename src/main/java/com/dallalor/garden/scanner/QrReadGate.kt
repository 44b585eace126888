/*
 * Drops null or blank reads, and repeats of the last value within 1.5 s. A different value is
 * accepted at once.
 */
package com.dallalor.garden.scanner

class QrReadGate {
    private var lastValue: String? = null
    private var lastReadAt = 0L

    fun accept(value: String?, now: Long): Boolean {
        if (value.isNullOrBlank()) return false
        if (value == lastValue && now - lastReadAt < 1_500L) return false
        lastValue = value
        lastReadAt = now
        return true
    }
}
