/*
 * Chooses write without response when the characteristic supports it, otherwise acknowledged
 * default writes, for OTA data.
 */
package com.dallalor.garden.ota

import android.bluetooth.BluetoothGattCharacteristic

fun preferredOtaDataWriteType(properties: Int): Int =
    if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    } else {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    }
