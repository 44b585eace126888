/*
 * Checks GardenWifiInfoModule.getCurrentSSID against Robolectric's ConnectivityManager shadow. The
 * call registers one network callback, and the tests play capability changes into it with Wi-Fi
 * transport info built from an optional SSID. The promise resolves with the name, or with null
 * after a 3-second timeout, and either way the callback is unregistered.
 */
package com.dallalor.garden.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Looper
import com.dallalor.garden.RecordingPromise
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GardenWifiInfoModuleTest {
  private val host = TestHost(RuntimeEnvironment.getApplication())
  private val module: GardenWifiInfoModule = host.module(GardenWifiInfoPackage())
  private val connectivity = shadowOf(host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

  private fun wifiCapabilities(ssid: String?): NetworkCapabilities {
    val builder = WifiInfo.Builder()
    // With ssid null no SSID is set, so the info carries no usable name.
    if (ssid != null) builder.setSsid(ssid.toByteArray())
    return ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      shadowOf(it).setTransportInfo(builder.build())
    }
  }

  @Test
  fun `the network callback's quoted SSID resolves the bare name`() {
    val promise = RecordingPromise()
    module.getCurrentSSID(false, promise)
    val callback = connectivity.networkCallbacks.single()

    // WifiInfo reports a UTF-8 SSID wrapped in quotes, so the module must strip them to resolve
    // Garden.
    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifiCapabilities("Garden"))

    assertTrue(promise.isResolved)
    assertEquals("Garden", promise.value)
    assertTrue(connectivity.networkCallbacks.isEmpty())
  }

  @Test
  fun `without a usable SSID it resolves null after the timeout`() {
    val promise = RecordingPromise()
    module.getCurrentSSID(false, promise)
    connectivity.networkCallbacks.single().onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifiCapabilities(null))

    // At 2,900 ms the promise is still open; the next 100 ms reach 3,000, when it resolves null.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900))
    assertFalse(promise.isSettled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    assertTrue(promise.isResolved)
    assertNull(promise.value)
    assertTrue(connectivity.networkCallbacks.isEmpty())
  }
}
