package com.dallalor.garden.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the audio capture module to React Native; no view managers are provided.
 */
class GardenAudioCapturePackage : ReactPackage {
    override fun createNativeModules(
        context: ReactApplicationContext,
    ): List<NativeModule> = listOf(GardenAudioCaptureModule(context))

    override fun createViewManagers(
        context: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
