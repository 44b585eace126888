/*
 * Exposes a React Native method that resolves the connected Wi-Fi SSID as a string or null. On
 * Android S and later it registers a one-shot Wi-Fi network callback that includes location info,
 * and settles on the first usable SSID or after a timeout. Earlier versions read the deprecated
 * WifiManager connection info directly. Both paths clean the value with normalizeSsid, and both
 * map SecurityException to a permission rejection.
 */
package com.dallalor.garden.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicBoolean

class GardenWifiInfoModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "GardenWifiInfo"

  private val mainHandler = Handler(Looper.getMainLooper())

  @ReactMethod
  fun getCurrentSSID(requestPermission: Boolean, promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        resolveCurrentSsidFromNetworkCallback(promise)
        return
      }

      @Suppress("DEPRECATION")
      promise.resolve(normalizeSsid(legacyCurrentWifiInfo()?.ssid))
    } catch (error: SecurityException) {
      rejectPermission(promise, error)
    } catch (error: Throwable) {
      promise.reject("wifi_ssid_read_failed", error.message, error)
    }
  }

  @Suppress("DEPRECATION")
  private fun legacyCurrentWifiInfo(): WifiInfo? {
    val appContext = reactApplicationContext.applicationContext
    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    return wifiManager.connectionInfo
  }

  @RequiresApi(Build.VERSION_CODES.S)
  private fun resolveCurrentSsidFromNetworkCallback(promise: Promise) {
    val connectivityManager = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Guards the promise so that only the first of the callback, the timeout or a registration
    // error settles it.
    val resolved = AtomicBoolean(false)
    var registered = false
    lateinit var callback: ConnectivityManager.NetworkCallback
    lateinit var timeout: Runnable

    fun unregister() {
      mainHandler.removeCallbacks(timeout)
      // Set before registering, since the callback may settle on the main thread before register
      // returns; unregistering after a failed register throws and is ignored below.
      if (registered) {
        try {
          connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
          // Ignored: the callback is no longer registered.
        }
      }
    }

    fun resolveOnce(value: String?) {
      if (!resolved.compareAndSet(false, true)) return
      unregister()
      promise.resolve(value)
    }

    fun rejectOnce(error: Throwable) {
      if (!resolved.compareAndSet(false, true)) return
      unregister()
      if (error is SecurityException) {
        rejectPermission(promise, error)
      } else {
        promise.reject("wifi_ssid_read_failed", error.message, error)
      }
    }

    timeout = Runnable {
      resolveOnce(null)
    }

    // The location flag lets transportInfo carry the SSID instead of a redacted value.
    callback = object : ConnectivityManager.NetworkCallback(FLAG_INCLUDE_LOCATION_INFO) {
      override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
      ) {
        val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
        // Updates without a usable SSID are ignored, which leaves a later update or the timeout to
        // settle the promise.
        val ssid = normalizeSsid(wifiInfo?.ssid) ?: return
        resolveOnce(ssid)
      }
    }

    try {
      val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
      registered = true
      connectivityManager.registerNetworkCallback(request, callback, mainHandler)
      // Posted after registering. If no SSID arrives within 3 s, the promise resolves null and the
      // callback is unregistered.
      mainHandler.postDelayed(timeout, WIFI_INFO_TIMEOUT_MS)
    } catch (error: Throwable) {
      rejectOnce(error)
    }
  }

  private fun rejectPermission(promise: Promise, error: SecurityException) {
    promise.reject(
      "wifi_ssid_permission_denied",
      "Permission is required to read the current Wi-Fi name",
      error
    )
  }

  /**
   * Examples: "Garden" in quotes gives Garden, while an empty pair of quotes or <unknown ssid>
   * gives null. A lone quote character is returned unchanged because of the length check.
   */
  internal fun normalizeSsid(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed == "<unknown ssid>") {
      return null
    }

    return if (trimmed.length >= 2 && trimmed.startsWith('"') && trimmed.endsWith('"')) {
      val unquoted = trimmed.substring(1, trimmed.length - 1)
      unquoted.ifEmpty { null }
    } else {
      trimmed
    }
  }

  private companion object {
    const val WIFI_INFO_TIMEOUT_MS = 3_000L
  }
}
