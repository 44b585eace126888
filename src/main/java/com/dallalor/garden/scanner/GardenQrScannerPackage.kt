package com.dallalor.garden.scanner

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the QR scanner view to React Native; no native modules are provided.
 */
class GardenQrScannerPackage : ReactPackage {
    override fun createNativeModules(
        context: ReactApplicationContext,
    ): List<NativeModule> = emptyList()

    override fun createViewManagers(
        context: ReactApplicationContext,
    ): List<ViewManager<*, *>> = listOf(GardenQrScannerManager())
}
