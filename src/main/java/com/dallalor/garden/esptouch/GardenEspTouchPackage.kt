package com.dallalor.garden.esptouch

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the ESPTouch provisioning module to React Native; no view managers are provided.
 */
class GardenEspTouchPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(GardenEspTouchModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
