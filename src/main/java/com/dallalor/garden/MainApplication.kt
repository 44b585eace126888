/*
 * Supplies the app-wide React Native host and starts the React Native runtime when the process is
 * created. The host is built lazily on first access. It combines the autolinked package list with
 * six garden-specific native packages, so their modules are registered with JavaScript.
 */
package com.dallalor.garden

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.dallalor.garden.audio.GardenAudioCapturePackage
import com.dallalor.garden.esptouch.GardenEspTouchPackage
import com.dallalor.garden.location.GardenYardLocationPackage
import com.dallalor.garden.ota.GardenLightOtaPackage
import com.dallalor.garden.scanner.GardenQrScannerPackage
import com.dallalor.garden.wifi.GardenWifiInfoPackage

class MainApplication : Application(), ReactApplication {
    override val reactHost: ReactHost by lazy {
        // The garden packages are appended to whatever list PackageList returns, so they are
        // registered after the autolinked ones.
        val packages =
            PackageList(this).packages.apply {
                add(GardenAudioCapturePackage())
                add(GardenEspTouchPackage())
                add(GardenLightOtaPackage())
                add(GardenWifiInfoPackage())
                add(GardenQrScannerPackage())
                add(GardenYardLocationPackage())
            }

        DefaultReactHost.getDefaultReactHost(applicationContext, packages)
    }

    override fun onCreate() {
        super.onCreate()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }
}
