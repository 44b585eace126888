package com.dallalor.garden.ota

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the light firmware update module to React Native; no view managers are provided.
 */
class GardenLightOtaPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(GardenLightOtaModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
