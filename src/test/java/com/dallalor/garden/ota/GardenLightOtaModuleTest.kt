/*
 * Drives GardenLightOtaModule under Robolectric against a Light object that plays the peripheral's
 * side of the OTA exchange over the shadowed GATT stack. Light intercepts the module's connection,
 * puts its own Relay in place of the module's callback, and answers each command or data write at
 * once with a 20-byte CRC-checked notification, so a single looper idle runs a whole update. The
 * tests pick a firmware file through an activity result, start an update, feed one scan result,
 * then read the GardenLightOtaState events the module emitted. The init block must resume the
 * host, grant permissions and enable Bluetooth before any start call.
 */
package com.dallalor.garden.ota

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import com.dallalor.garden.RecordingPromise
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Puts a four-hex-digit short id onto the Bluetooth base UUID: "8018" becomes
 * 00008018-0000-1000-8000-00805f9b34fb.
 */
private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/** CRC-16/XMODEM, as the light computes it. */
private fun crc(bytes: ByteArray): Int {
  // The register starts at 0 and gets no final xor. Each byte goes into the high 8 bits and is
  // shifted out bit by bit against the 0x1021 polynomial. The standard check input "123456789"
  // gives 0x31C3, and an empty array gives 0.
  var value = 0
  for (byte in bytes) {
    value = value xor ((byte.toInt() and 0xff) shl 8)
    // The 0xffff mask keeps the register at 16 bits after each left shift, so the 0x8000 test
    // always sees the bit about to drop out.
    repeat(8) { value = (if (value and 0x8000 != 0) (value shl 1) xor 0x1021 else value shl 1) and 0xffff }
  }
  return value
}

/**
 * Reads an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234. The 0xff masks stop a
 * negative byte from sign-extending.
 */
private fun u16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

/** A 20-byte notification: three little-endian fields, then the CRC of bytes 0-17. */
private fun frame(first: Int, second: Int, third: Int): ByteArray {
  val bytes = ByteArray(20)
  // Each field goes low byte first at offsets 0, 2 and 4, cut to 16 bits, and bytes 6 to 17 stay
  // zero, so frame(3, 1, 0) starts 03 00 01 00 00 00.
  intArrayOf(first, second, third).forEachIndexed { i, v -> bytes[2 * i] = v.toByte(); bytes[2 * i + 1] = (v shr 8).toByte() }
  // The CRC covers bytes 0-17 only and is stored little-endian in bytes 18-19.
  val check = crc(bytes.copyOf(18))
  bytes[18] = check.toByte()
  bytes[19] = (check shr 8).toByte()
  return bytes
}

/**
 * The stand-in light: the peripheral's side of the ESP OTA service, played through Robolectric's
 * GATT shadow. It answers START and END, checks each sector's CRC and keeps what it received.
 */
private class Light(
  val address: String,
  val refuseStart: Boolean = false,
  val noisySector: Int? = null,
  val dropAtSector: Int? = null,
) {
  /**
   * Must be set before data and command, because characteristic adds each one to it and property
   * initializers run in declaration order.
   */
  val service = BluetoothGattService(uuid("8018"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
  val data = characteristic("8020", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
  val command = characteristic("8022", BluetoothGattCharacteristic.PROPERTY_WRITE)
  /**
   * Holds each sector body whose CRC matched, in arrival order; after a passing update it equals
   * the picked file.
   */
  val firmware = ByteArrayOutputStream()
  /**
   * Buffers the payload of the current sector across packets. It is emptied on the sector's last
   * packet, whether or not the CRC matches, but not when the connection is dropped.
   */
  private val sector = ByteArrayOutputStream()
  /**
   * Counts failed sector checks, one for each retry of the same sector.
   */
  var crcErrors = 0
  /**
   * Both are set only when the module connects through the interceptor below; reading them earlier
   * throws UninitializedPropertyAccessException.
   */
  lateinit var gatt: BluetoothGatt
  lateinit var controller: BluetoothGattCallback

  init {
    // With a write flag of 0 these two offer only notify. received never answers on them, since
    // each answer goes back on the characteristic that was written.
    characteristic("8021", 0)
    characteristic("8023", 0)
  }

  /**
   * Adds NOTIFY to the given write property and a 2902 client configuration descriptor, then
   * registers the characteristic on service.
   */
  private fun characteristic(short: String, write: Int) =
    BluetoothGattCharacteristic(uuid(short), write or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).also {
      it.addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0))
      service.addCharacteristic(it)
    }

  /**
   * A connection to this address runs the interceptor. It records the connection, makes service
   * discoverable with notifications allowed on all four characteristics, keeps the module's
   * callback as controller and installs Relay in its place. Only then does it report the
   * connection, so every later callback passes through received.
   */
  val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { device ->
    shadowOf(device).setGattConnectionInterceptor { connection ->
      gatt = connection
      val shadow = shadowOf(connection)
      shadow.addDiscoverableService(service)
      service.characteristics.forEach(shadow::allowCharacteristicNotification)
      controller = shadow.gattCallback
      shadow.setGattCallback(Relay())
      shadow.notifyConnection(address)
    }
  }

  /**
   * A scan result for device with RSSI -50 and timestamp 0, its record parsed from a raw
   * advertising payload.
   */
  fun advertisement() = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x18, 0x80.toByte())), -50, 0L)

  /**
   * Returns the notification the light sends back for one write, or null for none. A command write
   * of id N gets frame(3, N, status), where status is 1 only for id 1 while refuseStart is set,
   * and 0 otherwise.
   */
  private fun received(characteristic: BluetoothGattCharacteristic, bytes: ByteArray): ByteArray? =
    if (characteristic === command) {
      val id = u16(bytes, 0)
      frame(3, id, if (id == 1 && refuseStart) 1 else 0)
    } else {
      // A data packet holds a 2-byte sector index, a byte that is 0xff on the sector's last
      // packet, then payload. The last packet also ends in the sector's 2-byte CRC, which is kept
      // out of the payload, so a 20-byte last packet adds 15 bytes.
      val index = u16(bytes, 0)
      val last = bytes[2] == 0xff.toByte()
      sector.write(bytes, 3, bytes.size - 3 - if (last) 2 else 0)
      // The first packet of dropAtSector reports a disconnect to the module and gets no answer,
      // though its payload is already in sector.
      if (index == dropAtSector) {
        controller.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED)
        null
      } else if (!last) null else {
        // The whole sector is checked once, on its last packet, and the buffer is emptied for the
        // next sector or a retry.
        val body = sector.toByteArray().also { sector.reset() }
        // The low bit of the first byte is flipped on every delivery of noisySector, so each retry
        // fails as well and crcErrors rises with every attempt.
        if (index == noisySector) body[0] = (body[0].toInt() xor 1).toByte()
        if (crc(body) == u16(bytes, bytes.size - 2)) {
          firmware.write(body)
          // A match answers status 0 with the next index to send; sector 1 gets 1, 0, 2.
          frame(index, 0, index + 1)
        } else {
          crcErrors += 1
          // A mismatch answers status 1 with the same index, and the body is dropped.
          frame(index, 1, index)
        }
      }
    }

  /** Hands each callback on to the controller, answering writes as the light would. */
  private inner class Relay : BluetoothGattCallback() {
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = controller.onConnectionStateChange(g, status, state)
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = controller.onMtuChanged(g, mtu, status)
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = controller.onServicesDiscovered(g, status)
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = controller.onDescriptorWrite(g, d, status)
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
      // The value is copied before the module's handler runs, so received sees the bytes of this
      // write even if the handler sets a new value on c.
      val bytes = c.value.copyOf()
      controller.onCharacteristicWrite(g, c, status)
      // The answer follows the write acknowledgement within the same call, so the whole transfer
      // runs synchronously inside one idle.
      received(c, bytes)?.let { controller.onCharacteristicChanged(g, c, it) }
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GardenLightOtaModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val host = TestHost(application)
  private val module: GardenLightOtaModule = host.module(GardenLightOtaPackage())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  /**
   * Two full 4,096-byte sectors plus a 1,000-byte tail, 9,192 bytes in all, so the last sector is
   * short.
   */
  private val firmware = ByteArray(2 * 4096 + 1_000) { (it * 31 + it / 7).toByte() }

  init {
    // The resumed host gives the module a current activity for the picker and for window flags.
    host.onHostResume(activity)
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * pickFirmware is called first so a picker is pending. The uri is then registered to serve
   * bytes, and the result under request code 48120 carries it back.
   */
  private fun pick(name: String, bytes: ByteArray, resultCode: Int = Activity.RESULT_OK): RecordingPromise {
    val promise = RecordingPromise()
    module.pickFirmware(promise)
    val uri = Uri.parse("content://com.example.documents/document/$name")
    shadowOf(application.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    host.onActivityResult(activity, 48120, resultCode, Intent().setData(uri))
    return promise
  }

  private fun phases() = host.eventsNamed("GardenLightOtaState").map { it.getString("phase") }

  /**
   * The last state event's code and retryable flag; after a failed update that event is the
   * failure.
   */
  private fun failure() = host.eventsNamed("GardenLightOtaState").last().let { it.getString("code") to it.getBoolean("retryable") }

  /** Picks the firmware, starts the update and lets the light be found and answer. */
  private fun update(light: Light, whenConnecting: () -> Unit = {}): String {
    val uri = (pick("lamp.bin", firmware).value as JavaOnlyMap).getString("uri")!!
    val started = RecordingPromise()
    module.start(light.address, uri, started)
    // start resolves at once, before any device is found; the rest runs from the looper.
    assertTrue(started.isResolved)
    idle()
    // whenConnecting runs after the module has begun scanning and before the light is seen. The
    // transfer test reads the connecting phase here.
    whenConnecting()
    // single() also asserts that the module registered exactly one scan.
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, light.advertisement())
    idle()
    return (started.value as JavaOnlyMap).getString("taskId")!!
  }

  @Test
  fun `pickFirmware opens the picker and copies the chosen bin into the cache`() {
    val promise = pick("lamp.bin", firmware)

    assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    val picked = promise.value as JavaOnlyMap
    assertEquals("lamp.bin", picked.getString("name"))
    // sizeBytes is a double because it crosses to JavaScript as a number.
    assertEquals(firmware.size.toDouble(), picked.getDouble("sizeBytes"), 0.0)
    val copy = File(Uri.parse(picked.getString("uri")).path!!)
    assertEquals(File(application.cacheDir, "GardenLightOta"), copy.parentFile)
    assertArrayEquals(firmware, copy.readBytes())
  }

  @Test
  fun `pickFirmware rejects a file not named bin or empty, and resolves null when cancelled`() {
    assertEquals("ota_file_invalid", pick("lamp.txt", firmware).code)
    assertEquals("ota_file_empty", pick("lamp.bin", ByteArray(0)).code)
    val cancelled = pick("lamp.bin", firmware, Activity.RESULT_CANCELED)
    assertTrue(cancelled.isResolved)
    assertNull(cancelled.value)
  }

  @Test
  fun `start updates the light's firmware sector by sector`() {
    val light = Light("24:0A:C4:00:00:01")
    var connecting: Any? = null
    val taskId = update(light) {
      connecting = RecordingPromise().also { module.getActiveState(it) }.value
    }

    assertEquals("connecting", (connecting as JavaOnlyMap).getString("phase"))
    assertArrayEquals(firmware, light.firmware.toByteArray())
    assertEquals(
      listOf("preparing", "connecting", "discovering", "starting", "transferring", "verifying", "rebooting", "completed"),
      phases().distinct(),
    )
    val events = host.eventsNamed("GardenLightOtaState")
    assertTrue(events.all { it.getString("taskId") == taskId })
    val progress = events.filter { it.getString("phase") == "transferring" }.map { it.getDouble("bytesSent") }
    // Progress moves once per acknowledged sector: 0, then 4096 and 8192 after the full sectors,
    // then 9192 after the tail.
    assertEquals(listOf(0.0, 4096.0, 8192.0, firmware.size.toDouble()), progress.distinct())
    assertNull(RecordingPromise().also { module.getActiveState(it) }.value)
  }

  @Test
  fun `a refused start, three CRC errors on one sector and a dropped connection fail the update`() {
    // All three updates run in turn on one module. That works only because each failure ends the
    // active update; otherwise start would answer ota_already_running.
    update(Light("24:0A:C4:00:00:02", refuseStart = true))
    assertEquals("ota_start_rejected" to false, failure())

    val noisy = Light("24:0A:C4:00:00:03", noisySector = 1)
    update(noisy)
    assertEquals("ota_sector_crc_retries_exhausted" to true, failure())
    // Three errors show the sector was sent three times before the module gave up.
    assertEquals(3, noisy.crcErrors)

    update(Light("24:0A:C4:00:00:04", dropAtSector = 1))
    assertEquals("ota_disconnected" to true, failure())
  }

  @Test
  fun `start rejects Bluetooth off, a uri outside the cache and a second update`() {
    val uri = (pick("lamp.bin", firmware).value as JavaOnlyMap).getString("uri")!!
    val outside = File(application.filesDir, "lamp.bin").apply { writeBytes(firmware) }

    // A file outside the module's cache folder is refused even though it exists.
    assertEquals("ota_file_invalid", RecordingPromise().also { module.start("24:0A:C4:00:00:05", Uri.fromFile(outside).toString(), it) }.code)
    shadowOf(adapter).setEnabled(false)
    assertEquals("ota_bluetooth_unavailable", RecordingPromise().also { module.start("24:0A:C4:00:00:05", uri, it) }.code)
    shadowOf(adapter).setEnabled(true)
    // This update stays active, because no scan result is ever fed, so the next start is refused.
    assertTrue(RecordingPromise().also { module.start("24:0A:C4:00:00:05", uri, it) }.isResolved)
    assertEquals("ota_already_running", RecordingPromise().also { module.start("24:0A:C4:00:00:05", uri, it) }.code)
  }

  @Test
  fun `a failed start and invalidate leave a keep-screen-on flag that the app set`() {
    // The app sets the flag before the module acts, so the checks show that neither path clears
    // it.
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    fun screenKeptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    assertEquals("ota_file_invalid", RecordingPromise().also { module.start("24:0A:C4:00:00:06", "file:///lamp.bin", it) }.code)
    idle()
    assertTrue(screenKeptOn())
    module.invalidate()
    idle()
    assertTrue(screenKeptOn())
  }
}
