/*
 * Bridges ESPTouch Wi-Fi provisioning to React Native: it reads the phone's current SSID and
 * BSSID, runs an EsptouchTask on a single-thread executor, and settles a JS promise with a result
 * map. Only one run may be active at a time, and taskLock guards task, taskFuture,
 * resolveCancelled and activeRun. Every start and every cancel increments activeRun, and each
 * worker compares that counter with its own id to learn whether it is still current. A per-run
 * settled flag means the worker, its error path or a cancel settles the promise once, whichever
 * gets there first. invalidate cancels and shuts the executor down, and the next start builds a
 * new one.
 */
package com.dallalor.garden.esptouch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class GardenEspTouchModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val taskLock = Any()
  private var executor: ExecutorService = Executors.newSingleThreadExecutor()
  private var task: IEsptouchTask? = null
  private var taskFuture: Future<*>? = null
  // Resolves the current run's promise with -2; a cancel calls it, since a cancelled queued future
  // never runs and a worker that finds its run stale returns without settling.
  private var resolveCancelled: (() -> Unit)? = null
  /**
   * Incremented by every start and every cancel; a worker holds the value from its start and
   * treats any later change as a sign that it is stale.
   */
  private var activeRun = 0L

  override fun getName(): String = "GardenEspTouch"

  @ReactMethod
  fun getCurrentWifiInfo(promise: Promise) {
    try {
      ensureLocationPermission()
      val wifiInfo = currentWifiInfo()
      val result = Arguments.createMap().apply {
        putString("ssid", wifiInfo.first)
        putString("bssid", wifiInfo.second)
      }
      promise.resolve(result)
    } catch (error: EspTouchNativeException) {
      promise.reject(error.code, error.message, error)
    } catch (error: Throwable) {
      promise.reject(ERROR_WIFI, "Unable to read current Wi-Fi information", error)
    }
  }

  @ReactMethod
  fun startProvisioning(password: String, broadcastType: Int, promise: Promise) {
    try {
      ensureLocationPermission()
      val wifiInfo = currentWifiInfo()
      val ssid = wifiInfo.first
      val bssid = parseBssid(wifiInfo.second)
      val settled = AtomicBoolean(false)

      synchronized(taskLock) {
        // A submitted future that has not yet begun still counts as busy, so a second start is
        // rejected even before the worker registers its task.
        if ((taskFuture?.isDone == false) || task != null) {
          throw EspTouchNativeException(ERROR_TASK_RUNNING, "An ESPTouch task is already running")
        }
        // Needed because invalidate shuts the executor down, and a shut-down executor rejects any
        // further submit.
        if (executor.isShutdown) {
          executor = Executors.newSingleThreadExecutor()
        }
        activeRun += 1
        val runId = activeRun
        resolveCancelled = {
          if (settled.compareAndSet(false, true)) {
            promise.resolve(Arguments.createMap().apply {
              putInt("code", -2)
              putString("message", "Provisioning was cancelled")
            })
          }
        }
        taskFuture = executor.submit {
          try {
            val running = EsptouchTask(
              ssid.toByteArray(StandardCharsets.UTF_8),
              bssid,
              password.toByteArray(StandardCharsets.UTF_8),
              reactApplicationContext.applicationContext,
            )
            // Only the value 1 selects broadcast packets; any other int is passed as false.
            running.setPackageBroadcast(broadcastType == BROADCAST_MODE)
            synchronized(taskLock) {
              // A cancel or newer run happened before this task was registered; the cancel has
              // settled the promise.
              if (activeRun != runId) {
                running.interrupt()
                return@submit
              }
              task = running
            }

            // Blocks this worker thread until one device answers or the task stops; with an
            // expected count of 1, only the first response is examined.
            val responses = running.executeForResults(1)
            val firstSuccess = responses?.firstOrNull()
            // If a cancel already resolved the promise with -2, this run's outcome is dropped
            // here.
            if (!settled.compareAndSet(false, true)) return@submit

            val result = Arguments.createMap()
            when {
              firstSuccess == null -> {
                result.putInt("code", -1)
                result.putString("message", "No ESP device responded")
              }
              firstSuccess.isCancelled -> {
                result.putInt("code", -2)
                result.putString("message", "Provisioning was cancelled")
              }
              firstSuccess.isSuc -> {
                result.putInt("code", 200)
                result.putString("message", "Provisioning acknowledged")
                // A missing address or BSSID is sent to JS as an empty string, not null.
                result.putString("deviceIp", firstSuccess.inetAddress?.hostAddress.orEmpty())
                result.putString("deviceBssid", firstSuccess.bssid.orEmpty())
              }
              else -> {
                result.putInt("code", -1)
                result.putString("message", "No successful ESP acknowledgement")
              }
            }
            promise.resolve(result)
          } catch (error: Throwable) {
            if (settled.compareAndSet(false, true)) {
              promise.reject(ERROR_TASK_CREATION, "Unable to execute ESPTouch provisioning", error)
            }
          } finally {
            synchronized(taskLock) {
              // Clears shared state only while this run is still current, so a stale worker that
              // finishes late cannot wipe a newer run's task or future.
              if (activeRun == runId) {
                task = null
                taskFuture = null
                resolveCancelled = null
              }
            }
          }
        }
      }
    } catch (error: EspTouchNativeException) {
      promise.reject(error.code, error.message, error)
    } catch (error: Throwable) {
      promise.reject(ERROR_TASK_CREATION, "Unable to create ESPTouch task", error)
    }
  }

  @ReactMethod
  fun cancelProvisioning() {
    synchronized(taskLock) {
      // Bumping the counter first marks the running worker stale; if it has not registered its
      // task yet, it interrupts its own task and returns without settling.
      activeRun += 1
      task?.interrupt()
      taskFuture?.cancel(true)
      // Resolves with -2 unless the worker already settled the promise; without it, a future
      // cancelled before it ever ran would leave the promise pending forever.
      resolveCancelled?.invoke()
      task = null
      taskFuture = null
      resolveCancelled = null
    }
  }

  override fun invalidate() {
    // Cancels first so any pending promise is resolved before shutdownNow interrupts the worker.
    cancelProvisioning()
    executor.shutdownNow()
    super.invalidate()
  }

  private fun ensureLocationPermission() {
    val fineLocation = ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val nearbyWifi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.NEARBY_WIFI_DEVICES,
      ) == PackageManager.PERMISSION_GRANTED
    // Either permission is enough, but below API 33 the nearby-Wi-Fi check is skipped, so only
    // fine location can pass.
    if (!fineLocation && !nearbyWifi) {
      throw EspTouchNativeException(
        ERROR_PERMISSION,
        "Nearby Wi-Fi or location permission is required to read Wi-Fi information",
      )
    }
  }

  private fun currentWifiInfo(): Pair<String, String> {
    val wifiManager = reactApplicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      ?: throw EspTouchNativeException(ERROR_WIFI, "Wi-Fi manager is unavailable")
    @Suppress("DEPRECATION")
    val info = wifiManager.connectionInfo
    // The platform reports a readable SSID wrapped in double quotes and reports "<unknown ssid>"
    // when the app may not see it; both cases are handled here and in the check below.
    val ssid = info.ssid?.trim()?.removeSurrounding("\"").orEmpty()
    val bssid = info.bssid?.trim().orEmpty()
    if (ssid.isEmpty() || ssid == "<unknown ssid>" || !BSSID.matches(bssid)) {
      throw EspTouchNativeException(ERROR_WIFI, "Current Wi-Fi SSID or BSSID is unavailable")
    }
    // Uppercasing only normalises the BSSID sent to JS, since parseBssid accepts either case.
    return ssid to bssid.uppercase(Locale.ROOT)
  }

  private fun parseBssid(value: String): ByteArray {
    if (!BSSID.matches(value)) {
      throw EspTouchNativeException(ERROR_WIFI, "Current Wi-Fi BSSID is invalid")
    }
    // For example, "AA:BB:0C:00:11:FF" splits into six hex pairs, and 0xAA (170) becomes the
    // signed byte -86 through toByte.
    return value.split(':').map { it.toInt(16).toByte() }.toByteArray()
  }

  /**
   * Carries a JS error code, so the catch blocks reject with that code rather than a generic one.
   */
  private class EspTouchNativeException(val code: String, override val message: String) : Exception(message)

  private companion object {
    /**
     * Matches exactly six colon-separated two-digit hex groups, which parseBssid relies on to
     * produce a 6-byte array.
     */
    val BSSID = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
    const val ERROR_PERMISSION = "PERMISSION_ERROR"
    const val ERROR_WIFI = "WIFI_ERROR"
    const val ERROR_TASK_CREATION = "TASK_CREATION_ERROR"
    const val ERROR_TASK_RUNNING = "TASK_RUNNING_ERROR"
    const val BROADCAST_MODE = 1
  }
}
