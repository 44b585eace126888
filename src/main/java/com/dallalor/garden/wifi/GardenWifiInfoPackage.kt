package com.dallalor.garden.wifi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the Wi-Fi name module to React Native; no view managers are provided.
 */
class GardenWifiInfoPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(GardenWifiInfoModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
