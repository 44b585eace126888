/*
 * Bridges React Native JavaScript to a firmware update for a Bluetooth light. pickFirmware opens
 * the system document picker, and the activity-result listener copies the chosen .bin into a cache
 * subdirectory, then resolves with its file URI, name and size. start accepts only a URI inside
 * that directory and checks that Bluetooth is enabled. It then builds a LightOtaController that
 * reports events through emit and calls complete when it ends, and keeps the screen on while it
 * runs. The pending picker promise, the active controller and the starting flag are shared under
 * one lock, so only one pick or update runs at a time. invalidate tears all of this down when the
 * React context goes away.
 */
package com.dallalor.garden.ota

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.WindowManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class GardenLightOtaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "GardenLightOta"

  /**
   * Guards pickerPromise, controller and starting, which the bridge methods, the activity-result
   * listener and the controller's terminal callback all read and write.
   */
  private val lock = Any()
  private var controller: LightOtaController? = null
  /**
   * Non-null only while the picker is open; the result listener or invalidate takes it exactly
   * once.
   */
  private var pickerPromise: Promise? = null
  /**
   * The last copied firmware file; a successful pick deletes the previous copy before replacing
   * it.
   */
  private var selectedFirmware: File? = null
  /**
   * True from start's busy check until the controller is stored, so a second start or pick in that
   * window is rejected as already running.
   */
  private var starting = false
  /**
   * Whether the window already had FLAG_KEEP_SCREEN_ON before the update turned it on, so turning
   * it off leaves a flag set elsewhere in place; null while the update has not turned it on.
   */
  private var keepScreenOnWasSet: Boolean? = null

  private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: android.app.Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results for other request codes belong to other listeners.
      if (requestCode != PICK_FIRMWARE_REQUEST) return
      // Taking and clearing the promise under the lock means a result resolves it at most once,
      // even when racing with invalidate.
      val promise = synchronized(lock) {
        pickerPromise.also { pickerPromise = null }
      } ?: return

      // A cancelled picker resolves with null rather than rejecting, so JavaScript sees it as no
      // selection.
      if (resultCode != android.app.Activity.RESULT_OK || data?.data == null) {
        promise.resolve(null)
        return
      }
      try {
        promise.resolve(copyFirmware(data.data!!))
      } catch (failure: LightOtaFailure) {
        // LightOtaFailure carries its own code; any other error from copying, such as an
        // IOException, is reported as FILE_INVALID.
        promise.reject(failure.code.wireValue, failure.code.wireValue, failure)
      } catch (error: Throwable) {
        promise.reject(LightOtaErrorCode.FILE_INVALID.wireValue, LightOtaErrorCode.FILE_INVALID.wireValue, error)
      }
    }
  }

  init {
    // Registered once per module instance and removed again in invalidate.
    reactContext.addActivityEventListener(activityEventListener)
  }

  @ReactMethod
  fun pickFirmware(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    // startActivityForResult needs a foreground activity.
    if (activity == null) {
      promise.reject(LightOtaErrorCode.INTERNAL_ERROR.wireValue, "No activity is available for the firmware picker")
      return
    }
    synchronized(lock) {
      // A pick is refused while an update is starting or running, because a successful pick
      // deletes the previously selected file that the update may be reading.
      if (pickerPromise != null || controller != null || starting) {
        promise.reject(LightOtaErrorCode.ALREADY_RUNNING.wireValue, LightOtaErrorCode.ALREADY_RUNNING.wireValue)
        return
      }
      pickerPromise = promise
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // Ask for a binary stream, with */* as a fallback.
      type = "application/octet-stream"
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream", "*/*"))
    }
    try {
      activity.startActivityForResult(intent, PICK_FIRMWARE_REQUEST)
    } catch (error: Throwable) {
      // Clearing the pending promise keeps a later pick from being rejected as already running.
      synchronized(lock) { pickerPromise = null }
      promise.reject(LightOtaErrorCode.INTERNAL_ERROR.wireValue, "Unable to open the firmware picker", error)
    }
  }

  @ReactMethod
  fun start(peripheralId: String, firmwareUri: String, promise: Promise) {
    // starting is set before the lock is released, because the checks and construction below run
    // outside it.
    synchronized(lock) {
      // An open picker counts as running too: its result deletes the file that start would read.
      if (controller != null || starting || pickerPromise != null) {
        promise.reject(LightOtaErrorCode.ALREADY_RUNNING.wireValue, LightOtaErrorCode.ALREADY_RUNNING.wireValue)
        return
      }
      starting = true
    }
    // The task id ties the terminal callback to this run; complete ignores a callback whose id
    // does not match the current controller.
    val taskId = UUID.randomUUID().toString().lowercase()
    var candidate: LightOtaController? = null
    try {
      // Rejects any URI that is not a .bin file directly inside the module's cache directory, so
      // start only reads files copied by the picker.
      val firmware = managedFirmware(firmwareUri)
      val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
      val adapter = manager?.adapter
      // A missing or disabled adapter fails early with a retryable BLUETOOTH_UNAVAILABLE.
      if (manager == null || adapter == null || !adapter.isEnabled) {
        throw LightOtaFailure(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
      }
      candidate = LightOtaController(
        context = reactApplicationContext.applicationContext,
        taskId = taskId,
        peripheralAddress = peripheralId,
        firmware = firmware,
        eventSink = ::emit,
        completion = { success -> complete(taskId, firmware, success) },
      )
      // The controller is stored before start() so that a terminal callback raised during start()
      // matches taskId in complete.
      synchronized(lock) {
        controller = candidate
        starting = false
      }
      setKeepScreenOn(true)
      candidate.start()
      promise.resolve(Arguments.createMap().apply {
        putString("taskId", taskId)
      })
    } catch (failure: LightOtaFailure) {
      // candidate is null when the failure came before construction; clearFailedStart then only
      // resets starting and the screen flag.
      candidate.clearFailedStart()
      promise.reject(failure.code.wireValue, failure.code.wireValue, failure)
    } catch (error: SecurityException) {
      candidate.clearFailedStart()
      promise.reject(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE.wireValue, LightOtaErrorCode.BLUETOOTH_UNAVAILABLE.wireValue, error)
    } catch (error: Throwable) {
      candidate.clearFailedStart()
      promise.reject(LightOtaErrorCode.INTERNAL_ERROR.wireValue, LightOtaErrorCode.INTERNAL_ERROR.wireValue, error)
    }
  }

  @ReactMethod
  fun getActiveState(promise: Promise) {
    // Resolves with null when no update is running.
    val payload = synchronized(lock) { controller?.activeState() }
    promise.resolve(payload)
  }

  /**
   * Required by NativeEventEmitter on the JavaScript side; emit sends events whatever the listener
   * count.
   */
  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun addListener(eventName: String) = Unit

  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun removeListeners(count: Int) = Unit

  /**
   * A pending pick resolves with null, any running controller is invalidated, and the copied
   * firmware file is deleted.
   */
  override fun invalidate() {
    reactApplicationContext.removeActivityEventListener(activityEventListener)
    synchronized(lock) {
      pickerPromise?.resolve(null)
      pickerPromise = null
      starting = false
      controller?.invalidate()
      controller = null
    }
    setKeepScreenOn(false)
    removeSelectedFirmware()
    super.invalidate()
  }

  private fun copyFirmware(source: Uri): WritableMap {
    val displayName = displayName(source)
    // The check uses the provider's display name, so a file not named .bin is rejected before any
    // bytes are copied.
    if (!displayName.lowercase().endsWith(".bin")) {
      throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    }

    // mkdirs returns false when the directory already exists, so isDirectory decides instead.
    val directory = managedDirectory().also { it.mkdirs() }
    if (!directory.isDirectory) {
      throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    }
    // A random name keeps the new copy apart from the previous selection, which is deleted only
    // after this copy succeeds.
    val destination = File(directory, "${UUID.randomUUID().toString().lowercase()}.bin")
    var total = 0L
    try {
      reactApplicationContext.contentResolver.openInputStream(source).use { input ->
        if (input == null) throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
        FileOutputStream(destination).use { output ->
          val buffer = ByteArray(65536)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read.toLong()
            // The limit is checked before each chunk is written, so at most MAXIMUM_FILE_SIZE
            // bytes reach disk; a file of 256 MiB plus one byte fails on its last read.
            if (total > MAXIMUM_FILE_SIZE) {
              throw LightOtaFailure(LightOtaErrorCode.FILE_TOO_LARGE, false)
            }
            output.write(buffer, 0, read)
          }
        }
      }
      // When the first read returns -1, total stays 0 and the file is rejected as FILE_EMPTY.
      if (total == 0L) throw LightOtaFailure(LightOtaErrorCode.FILE_EMPTY, false)
    } catch (failure: Throwable) {
      // Any failure, including the size and empty checks, deletes the partial copy before
      // rethrowing.
      destination.delete()
      throw failure
    }

    removeSelectedFirmware()
    selectedFirmware = destination
    return Arguments.createMap().apply {
      putString("uri", Uri.fromFile(destination).toString())
      putString("name", displayName)
      // Sent as a double because React bridge maps have no long type.
      putDouble("sizeBytes", total.toDouble())
    }
  }

  private fun managedFirmware(uri: String): File {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    val path = parsed.path ?: throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    // Canonicalizing resolves ".." and symlinks, so a path such as GardenLightOta/../x.bin ends up
    // outside root and fails the parent check.
    val candidate = File(path).canonicalFile
    val root = managedDirectory().canonicalFile
    // The file must sit directly in the managed directory rather than a subfolder, have a .bin
    // extension in any case, and exist as a regular file.
    if (candidate.parentFile != root || candidate.extension.lowercase() != "bin" || !candidate.isFile) {
      throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    }
    return candidate
  }

  private fun displayName(uri: Uri): String {
    reactApplicationContext.contentResolver.query(
      uri,
      arrayOf(OpenableColumns.DISPLAY_NAME),
      null,
      null,
      null,
    )?.use { cursor ->
      if (cursor.moveToFirst()) {
        // getColumnIndex returns -1 when the provider omits the column; the URI fallback below is
        // used then.
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0) return cursor.getString(index)
      }
    }
    // Falls back to the text after the last '/' of the final URI segment, or "firmware.bin" when
    // the URI has no path.
    return uri.lastPathSegment?.substringAfterLast('/') ?: "firmware.bin"
  }

  private fun complete(taskId: String, firmware: File, succeeded: Boolean) {
    synchronized(lock) {
      // Callbacks from a controller that was already replaced or invalidated are ignored.
      if (controller?.taskId != taskId) return
      controller = null
    }
    // canonicalFile can throw IOException; a failure counts as no match, so the file is kept.
    val selectedWasCompleted = runCatching {
      selectedFirmware?.canonicalFile == firmware.canonicalFile
    }.getOrDefault(false)
    // The file is deleted only after a successful update of that same file; after a failure it
    // stays, so the same URI can be passed to start again.
    if (succeeded && selectedWasCompleted) removeSelectedFirmware()
    setKeepScreenOn(false)
  }

  private fun emit(event: WritableMap) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(STATE_EVENT, event)
  }

  /**
   * Declared on a nullable controller so start's catch blocks can call it whether or not
   * construction happened; the controller is unpublished only if it is still the current one.
   */
  private fun LightOtaController?.clearFailedStart() {
    synchronized(lock) {
      starting = false
      if (controller == this) controller = null
    }
    this?.invalidate()
    setKeepScreenOn(false)
  }

  private fun setKeepScreenOn(enabled: Boolean) {
    // With no activity nothing changes, not even keepScreenOnWasSet.
    val activity = reactApplicationContext.currentActivity ?: return
    // Window flags must be changed on the UI thread.
    activity.runOnUiThread {
      val window = activity.window
      if (enabled) {
        // For example, if the app had already set the flag, this records true and the disable
        // branch leaves the flag on.
        keepScreenOnWasSet = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        if (keepScreenOnWasSet == false) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        keepScreenOnWasSet = null
      }
    }
  }

  private fun managedDirectory(): File =
    File(reactApplicationContext.cacheDir, TEMPORARY_DIRECTORY_NAME)

  private fun removeSelectedFirmware() {
    selectedFirmware?.delete()
    selectedFirmware = null
  }

  private companion object {
    const val TEMPORARY_DIRECTORY_NAME = "GardenLightOta"
    const val STATE_EVENT = "GardenLightOtaState"
    const val PICK_FIRMWARE_REQUEST = 48120
    /**
     * 256 MiB, which is 268,435,456 bytes.
     */
    const val MAXIMUM_FILE_SIZE = 256L * 1024L * 1024L
  }
}
