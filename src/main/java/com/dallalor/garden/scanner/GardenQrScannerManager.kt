/*
 * Exposes the native scanner view to React Native, creating one view per instance, passing the
 * scanningEnabled and torchOn props to it, mapping two native event names to JS callbacks, and
 * disposing the view when React drops it.
 */
package com.dallalor.garden.scanner

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

internal class GardenQrScannerManager : SimpleViewManager<GardenQrScannerView>() {
  override fun getName(): String = "GardenQrScanner"

  override fun createViewInstance(context: ThemedReactContext): GardenQrScannerView =
      GardenQrScannerView(context)

  /**
   * With defaultBoolean true, a view whose scanningEnabled prop is unset or removed keeps
   * scanning.
   */
  @ReactProp(name = "scanningEnabled", defaultBoolean = true)
  fun setScanningEnabled(view: GardenQrScannerView, enabled: Boolean) {
    view.setScanningEnabled(enabled)
  }

  @ReactProp(name = "torchOn")
  fun setTorchOn(view: GardenQrScannerView, enabled: Boolean) {
    view.setTorchOn(enabled)
  }

  /**
   * Events dispatched as topReadCode or topScannerError reach JS through the onReadCode and
   * onError props.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
      mapOf(
          "topReadCode" to
              mapOf("registrationName" to "onReadCode"),
          "topScannerError" to
              mapOf("registrationName" to "onError"),
      )

  override fun onDropViewInstance(view: GardenQrScannerView) {
    // The view is disposed before the superclass cleanup runs.
    view.dispose()
    super.onDropViewInstance(view)
  }
}
