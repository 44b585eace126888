/*
 * Registers a GardenYardLocationModule with React Native for each application context given, and
 * supplies no view managers.
 */
package com.dallalor.garden.location

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GardenYardLocationPackage : ReactPackage {
    override fun createNativeModules(
        context: ReactApplicationContext,
    ): List<NativeModule> = listOf(GardenYardLocationModule(context))

    override fun createViewManagers(
        context: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
