package com.dallalor.garden.ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

class LightOtaController(
  private val context: Context,
  val taskId: String,
  peripheralAddress: String,
  private val firmware: File,
  private val eventSink: (WritableMap) -> Unit,
  private val completion: (Boolean) -> Unit,
) {
  enum class Phase(val wireValue: String) {
    PREPARING("preparing"),
    CONNECTING("connecting"),
    DISCOVERING("discovering"),
    STARTING("starting"),
    TRANSFERRING("transferring"),
    VERIFYING("verifying"),
    REBOOTING("rebooting"),
    COMPLETED("completed"),
    FAILED("failed"),
  }

  private companion object {
    val SERVICE_UUID = otaUuid("8018")
    val DATA_UUID = otaUuid("8020")
    val PROGRESS_UUID = otaUuid("8021")
    val COMMAND_UUID = otaUuid("8022")
    val CUSTOMER_UUID = otaUuid("8023")
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val CONNECT_TIMEOUT_MS = 15_000L
    const val DISCOVERY_TIMEOUT_MS = 10_000L
    const val COMMAND_ACK_TIMEOUT_MS = 10_000L
    const val SECTOR_ACK_TIMEOUT_MS = 15_000L
    const val WRITE_TIMEOUT_MS = 8_000L
    const val REQUESTED_MTU = 500
    const val DEFAULT_ATT_PAYLOAD = 20
    const val MAXIMUM_FILE_SIZE = 256L * 1_024L * 1_024L

    fun otaUuid(short: String): UUID =
      UUID.fromString("0000${short}-0000-1000-8000-00805f9b34fb")
  }

  /**
   * Every Bluetooth and scan callback posts here, so all state below is read and changed only on
   * the main looper, and the flag checks in the handlers see a consistent order of events.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val totalBytes = firmware.length()
  private val sectorCount = ((totalBytes + EspOtaProtocol.SECTOR_SIZE - 1L) / EspOtaProtocol.SECTOR_SIZE).toInt()
  private val scanner: BluetoothLeScanner
  private val device: BluetoothDevice

  private var phase = Phase.PREPARING
  private var finished = false
  private var scanning = false
  private var gatt: BluetoothGatt? = null
  private var file: RandomAccessFile? = null
  private var timeout: Runnable? = null

  private var notificationQueue = ArrayDeque<BluetoothGattCharacteristic>()
  private val deferredNotifications = ArrayDeque<Pair<UUID, ByteArray>>()
  private var selectedWriteLength = DEFAULT_ATT_PAYLOAD
  private var dataCharacteristic: BluetoothGattCharacteristic? = null
  private var progressCharacteristic: BluetoothGattCharacteristic? = null
  private var commandCharacteristic: BluetoothGattCharacteristic? = null
  private var customerCharacteristic: BluetoothGattCharacteristic? = null

  private var sectorIndex = 0
  private var packetIndex = 0
  private var confirmedBytes = 0L
  private var sectorCrcRetryCount = 0
  private var sectorIndexResyncCount = 0
  private var startRecoveryAttempted = false
  private var currentSector = byteArrayOf()
  private var currentPackets: List<ByteArray> = emptyList()

  private enum class PendingWrite { START, RECOVERY_END, DATA, END }
  private var pendingWrite: PendingWrite? = null

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      handler.post {
        // Results can still arrive after stopScan, so the address and the advertised service are
        // checked again on the handler.
        if (finished || !scanning || result.device.address != device.address) return@post
        val services = result.scanRecord?.serviceUuids ?: return@post
        if (!services.contains(ParcelUuid(SERVICE_UUID))) return@post
        stopScan()
        // Restarts the connect timeout for the GATT connection itself once the scan has found the
        // target.
        scheduleTimeout(CONNECT_TIMEOUT_MS, LightOtaErrorCode.CONNECT_TIMEOUT, true)
        try {
          gatt = result.device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
          fail(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
        } catch (_: Throwable) {
          fail(LightOtaErrorCode.TARGET_NOT_FOUND, true)
        }
      }
    }

    override fun onScanFailed(errorCode: Int) {
      handler.post { if (!finished && scanning) fail(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true) }
    }
  }

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
      handler.post {
        if (finished || connection != gatt) return@post
        when (newState) {
          BluetoothProfile.STATE_CONNECTED -> {
            if (status == BluetoothGatt.GATT_SUCCESS) beginDiscovery(connection)
            else fail(LightOtaErrorCode.TARGET_NOT_FOUND, true)
          }
          BluetoothProfile.STATE_DISCONNECTED -> {
            // The phase stays CONNECTING until beginDiscovery runs, so a drop before discovery
            // counts as the target not being found.
            fail(
              if (phase == Phase.CONNECTING) LightOtaErrorCode.TARGET_NOT_FOUND else LightOtaErrorCode.DISCONNECTED,
              true,
            )
          }
        }
      }
    }

    override fun onMtuChanged(connection: BluetoothGatt, mtu: Int, status: Int) {
      handler.post {
        // MTU changes outside discovery are ignored, so they cannot start service discovery again.
        if (finished || connection != gatt || phase != Phase.DISCOVERING) return@post
        selectedWriteLength = if (status == BluetoothGatt.GATT_SUCCESS) {
          // Subtracts the 3-byte ATT header from the MTU, so a 500-byte MTU offers 497. maxOf
          // keeps at least the default 20-byte payload if the MTU is smaller than expected.
          EspOtaProtocol.preferredWriteLength(maxOf(DEFAULT_ATT_PAYLOAD, mtu - 3))
        } else {
          DEFAULT_ATT_PAYLOAD
        }
        if (!connection.discoverServices()) {
          fail(LightOtaErrorCode.SERVICE_NOT_FOUND, false)
        }
      }
    }

    override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
      handler.post {
        if (finished || connection != gatt) return@post
        if (status != BluetoothGatt.GATT_SUCCESS) {
          fail(LightOtaErrorCode.SERVICE_NOT_FOUND, false)
          return@post
        }
        acceptDiscoveredService(connection.getService(SERVICE_UUID))
      }
    }

    override fun onDescriptorWrite(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      handler.post {
        if (finished || connection != gatt) return@post
        // enableNextNotification schedules its own timeout for the next descriptor, or START
        // schedules one once the queue is empty.
        cancelTimeout()
        if (status == BluetoothGatt.GATT_SUCCESS) enableNextNotification(connection)
        else fail(LightOtaErrorCode.CHARACTERISTIC_NOT_FOUND, false)
      }
    }

    override fun onCharacteristicWrite(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      handler.post {
        if (!finished && connection == gatt) handleWriteCompleted(status)
      }
    }

    @Deprecated("Deprecated in Android 13")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      // This overload is used before Android 13, where the value is read from the characteristic.
      // Both overloads feed handleChanged.
      handleChanged(connection, characteristic, characteristic.value ?: byteArrayOf())
    }

    override fun onCharacteristicChanged(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      handleChanged(connection, characteristic, value)
    }
  }

  init {
    // Validation failures are thrown from the constructor, before any scan or connection begins.
    if (!firmware.isFile) throw LightOtaFailure(LightOtaErrorCode.FILE_INVALID, false)
    if (totalBytes <= 0) throw LightOtaFailure(LightOtaErrorCode.FILE_EMPTY, false)
    // Also keeps the length within an unsigned 32-bit value.
    if (totalBytes > MAXIMUM_FILE_SIZE || totalBytes > 0xFFFF_FFFFL) {
      throw LightOtaFailure(LightOtaErrorCode.FILE_TOO_LARGE, false)
    }
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
      ?: throw LightOtaFailure(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
    val adapter: BluetoothAdapter = manager.adapter ?: throw LightOtaFailure(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
    if (!adapter.isEnabled) throw LightOtaFailure(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
    scanner = adapter.bluetoothLeScanner ?: throw LightOtaFailure(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
    device = try {
      adapter.getRemoteDevice(peripheralAddress)
    } catch (_: IllegalArgumentException) {
      throw LightOtaFailure(LightOtaErrorCode.TARGET_NOT_FOUND, true)
    }
  }

  fun start() {
    handler.post {
      if (finished) return@post
      try {
        file = RandomAccessFile(firmware, "r")
        emit(Phase.PREPARING)
        emit(Phase.CONNECTING)
        scheduleTimeout(CONNECT_TIMEOUT_MS, LightOtaErrorCode.CONNECT_TIMEOUT, true)
        scanning = true
        val filter = ScanFilter.Builder()
          .setDeviceAddress(device.address)
          .setServiceUuid(ParcelUuid(SERVICE_UUID))
          .build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
      } catch (_: SecurityException) {
        fail(LightOtaErrorCode.BLUETOOTH_UNAVAILABLE, true)
      } catch (_: Throwable) {
        // Any other failure here, including opening the file, is reported as an invalid file.
        fail(LightOtaErrorCode.FILE_INVALID, false)
      }
    }
  }

  /**
   * Progress is attached only while transferring.
   */
  fun activeState(): WritableMap = event(phase, if (phase == Phase.TRANSFERRING) progress() else null)

  fun invalidate() {
    handler.post { if (!finished) fail(LightOtaErrorCode.DISCONNECTED, true) }
  }

  private fun beginDiscovery(connection: BluetoothGatt) {
    cancelTimeout()
    emit(Phase.DISCOVERING)
    scheduleTimeout(DISCOVERY_TIMEOUT_MS, LightOtaErrorCode.SERVICE_NOT_FOUND, false)
    connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
    // When the MTU request is not issued, no onMtuChanged will follow, so discovery is started
    // here with the default payload instead.
    if (!connection.requestMtu(REQUESTED_MTU)) {
      selectedWriteLength = DEFAULT_ATT_PAYLOAD
      if (!connection.discoverServices()) fail(LightOtaErrorCode.SERVICE_NOT_FOUND, false)
    }
  }

  private fun acceptDiscoveredService(service: BluetoothGattService?) {
    val connection = gatt ?: return fail(LightOtaErrorCode.DISCONNECTED, true)
    val data = service?.getCharacteristic(DATA_UUID)
    val progress = service?.getCharacteristic(PROGRESS_UUID)
    val command = service?.getCharacteristic(COMMAND_UUID)
    val customer = service?.getCharacteristic(CUSTOMER_UUID)
    if (
      service == null || data == null || progress == null || command == null || customer == null ||
      !canWrite(data) || !canSubscribe(data) || !canSubscribe(progress) ||
      !hasProperty(command, BluetoothGattCharacteristic.PROPERTY_WRITE) || !canSubscribe(command) ||
      !canSubscribe(customer)
    ) {
      fail(LightOtaErrorCode.CHARACTERISTIC_NOT_FOUND, false)
      return
    }
    dataCharacteristic = data
    progressCharacteristic = progress
    commandCharacteristic = command
    customerCharacteristic = customer
    // CCCD writes go out one at a time in this order. Each onDescriptorWrite advances to the next,
    // and an empty queue leads to START.
    notificationQueue = ArrayDeque(listOf(data, progress, command, customer))
    cancelTimeout()
    enableNextNotification(connection)
  }

  private fun enableNextNotification(connection: BluetoothGatt) {
    val characteristic = notificationQueue.removeFirstOrNull() ?: return sendStart()
    val descriptor = characteristic.getDescriptor(CCCD_UUID)
    if (descriptor == null || !connection.setCharacteristicNotification(characteristic, true)) {
      fail(LightOtaErrorCode.CHARACTERISTIC_NOT_FOUND, false)
      return
    }
    // Indication is used when the characteristic supports it. Otherwise notification is used.
    val value = if (hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
      BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    } else {
      BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    }
    scheduleTimeout(DISCOVERY_TIMEOUT_MS, LightOtaErrorCode.CHARACTERISTIC_NOT_FOUND, false)
    if (!writeDescriptor(connection, descriptor, value)) fail(LightOtaErrorCode.CHARACTERISTIC_NOT_FOUND, false)
  }

  private fun sendStart() {
    cancelTimeout()
    emit(Phase.STARTING)
    writeCommand(EspOtaProtocol.startCommand(totalBytes), PendingWrite.START)
  }

  private fun resetRemoteState() {
    writeCommand(EspOtaProtocol.endCommand(), PendingWrite.RECOVERY_END)
  }

  private fun sendEnd() {
    cancelTimeout()
    emit(Phase.VERIFYING)
    writeCommand(EspOtaProtocol.endCommand(), PendingWrite.END)
  }

  private fun writeCommand(bytes: ByteArray, kind: PendingWrite) {
    val characteristic = commandCharacteristic
    // A second command while a write is pending is treated as a write failure.
    if (characteristic == null || pendingWrite != null) return fail(LightOtaErrorCode.WRITE_FAILED, false)
    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    pendingWrite = kind
    scheduleTimeout(WRITE_TIMEOUT_MS, LightOtaErrorCode.WRITE_TIMEOUT, true)
    if (!writeCharacteristic(characteristic, bytes)) {
      pendingWrite = null
      fail(LightOtaErrorCode.WRITE_FAILED, true)
    }
  }

  private fun loadAndSendNextSector() {
    cancelTimeout()
    if (sectorIndex >= sectorCount) return sendEnd()
    try {
      val active = file ?: throw IllegalStateException("file closed")
      active.seek(sectorIndex.toLong() * EspOtaProtocol.SECTOR_SIZE)
      // Only the last sector can be shorter than SECTOR_SIZE bytes. The length is what remains after
      // seeking to the sector start.
      val length = minOf(EspOtaProtocol.SECTOR_SIZE.toLong(), totalBytes - active.filePointer).toInt()
      val bytes = ByteArray(length)
      active.readFully(bytes)
      currentSector = bytes
      currentPackets = EspOtaProtocol.sectorPackets(sectorIndex, bytes, selectedWriteLength)
      packetIndex = 0
      emit(Phase.TRANSFERRING, progress())
      sendNextDataPacket()
    } catch (_: Throwable) {
      fail(LightOtaErrorCode.FILE_INVALID, false)
    }
  }

  private fun resendCurrentSector() {
    packetIndex = 0
    emit(Phase.TRANSFERRING, progress())
    sendNextDataPacket()
  }

  private fun sendNextDataPacket() {
    if (packetIndex >= currentPackets.size) {
      // All packets of the sector have been written. The sector ACK must now arrive within the
      // sector timeout.
      scheduleTimeout(SECTOR_ACK_TIMEOUT_MS, LightOtaErrorCode.SECTOR_ACK_TIMEOUT, true)
      return
    }
    val characteristic = dataCharacteristic
    if (characteristic == null || pendingWrite != null) return fail(LightOtaErrorCode.WRITE_FAILED, true)
    characteristic.writeType = preferredOtaDataWriteType(characteristic.properties)
    pendingWrite = PendingWrite.DATA
    scheduleTimeout(WRITE_TIMEOUT_MS, LightOtaErrorCode.WRITE_TIMEOUT, true)
    if (!writeCharacteristic(characteristic, currentPackets[packetIndex])) {
      pendingWrite = null
      fail(LightOtaErrorCode.WRITE_FAILED, true)
    }
  }

  private fun handleCommandNotification(bytes: ByteArray) {
    val ack = try {
      EspOtaProtocol.decodeCommandAck(bytes)
    } catch (_: EspOtaProtocolException) {
      // Which error is reported for an undecodable ACK depends on the phase in which it arrives.
      return fail(if (phase == Phase.STARTING) LightOtaErrorCode.START_ACK_INVALID else LightOtaErrorCode.END_ACK_INVALID, false)
    }
    when (phase) {
      Phase.STARTING -> {
        // Recovery path: a refused START was answered by writing END to reset the peripheral. The
        // ACK for that END then triggers a second START. Because startRecoveryAttempted is
        // already set, a second refusal fails instead of looping.
        if (startRecoveryAttempted && ack.acknowledgedCommandId == EspOtaProtocol.END_COMMAND_ID) {
          cancelTimeout()
          sendStart()
          return
        }
        if (ack.acknowledgedCommandId != EspOtaProtocol.START_COMMAND_ID) return fail(LightOtaErrorCode.START_ACK_INVALID, false)
        // Only REFUSED triggers recovery. Any other status for the start command is treated as
        // acceptance and the transfer begins.
        if (ack.status == EspOtaCommandStatus.REFUSED) {
          if (startRecoveryAttempted) return fail(LightOtaErrorCode.START_REJECTED, false)
          startRecoveryAttempted = true
          cancelTimeout()
          resetRemoteState()
          return
        }
        cancelTimeout()
        sectorIndex = 0
        confirmedBytes = 0L
        sectorCrcRetryCount = 0
        sectorIndexResyncCount = 0
        loadAndSendNextSector()
      }
      Phase.VERIFYING -> {
        if (ack.acknowledgedCommandId != EspOtaProtocol.END_COMMAND_ID) {
          fail(LightOtaErrorCode.END_ACK_INVALID, false)
        } else if (ack.status != EspOtaCommandStatus.ACCEPTED) {
          fail(LightOtaErrorCode.END_REJECTED, false)
        } else {
          cancelTimeout()
          emit(Phase.REBOOTING)
          finishCompleted()
        }
      }
      else -> Unit
    }
  }

  private fun handleSectorNotification(bytes: ByteArray) {
    // Sector ACKs that arrive outside the transfer phase are ignored.
    if (phase != Phase.TRANSFERRING) return
    val ack = try {
      EspOtaProtocol.decodeSectorAck(bytes)
    } catch (_: EspOtaProtocolException) {
      return fail(LightOtaErrorCode.SECTOR_LENGTH, false)
    }
    if (ack.sectorIndex != sectorIndex) return fail(LightOtaErrorCode.SECTOR_INDEX, false)
    cancelTimeout()
    when (ack.status) {
      EspOtaSectorStatus.SUCCESS -> {
        // The next expected index is a 16-bit counter that wraps. For example, sector 65535 must
        // be answered with 0.
        if (ack.nextExpectedSectorIndex != ((sectorIndex + 1) and 0xFFFF)) return fail(LightOtaErrorCode.SECTOR_INDEX, false)
        // bytesSent counts only sectors the peripheral has acknowledged, not packets written.
        confirmedBytes += currentSector.size
        emit(Phase.TRANSFERRING, progress())
        sectorIndex += 1
        sectorCrcRetryCount = 0
        sectorIndexResyncCount = 0
        loadAndSendNextSector()
      }
      EspOtaSectorStatus.CRC_ERROR -> {
        // A sector is resent at most twice, giving three attempts in total. The counter resets
        // when a sector succeeds or after a resync.
        if (sectorCrcRetryCount >= 2) return fail(LightOtaErrorCode.SECTOR_CRC_EXHAUSTED, true)
        sectorCrcRetryCount += 1
        resendCurrentSector()
      }
      EspOtaSectorStatus.SECTOR_INDEX_ERROR -> {
        val expected = ack.nextExpectedSectorIndex
        // Allows up to 9 resyncs per sector. Only an index inside [0, sectorCount) is accepted, so
        // the file seek below always stays within the file.
        if (sectorIndexResyncCount >= 9 || expected < 0 || expected >= sectorCount) {
          return fail(LightOtaErrorCode.SECTOR_INDEX, false)
        }
        sectorIndexResyncCount += 1
        sectorIndex = expected
        // Progress is rebuilt from the resync index and capped at the file size. For example, a
        // resync to sector 2 reports 8192 bytes.
        confirmedBytes = minOf(totalBytes, sectorIndex.toLong() * EspOtaProtocol.SECTOR_SIZE)
        sectorCrcRetryCount = 0
        loadAndSendNextSector()
      }
      EspOtaSectorStatus.PAYLOAD_LENGTH_ERROR -> fail(LightOtaErrorCode.SECTOR_LENGTH, false)
    }
  }

  private fun handleWriteCompleted(status: Int) {
    val pending = pendingWrite ?: return
    pendingWrite = null
    cancelTimeout()
    if (status != BluetoothGatt.GATT_SUCCESS) return fail(LightOtaErrorCode.WRITE_FAILED, true)
    when (pending) {
      // The ACK wait after a recovery END is retryable, while the wait after START is not. Both
      // report START_ACK_INVALID on expiry.
      PendingWrite.START, PendingWrite.RECOVERY_END ->
        scheduleTimeout(
          COMMAND_ACK_TIMEOUT_MS,
          LightOtaErrorCode.START_ACK_INVALID,
          pending == PendingWrite.RECOVERY_END,
        )
      PendingWrite.DATA -> {
        packetIndex += 1
        sendNextDataPacket()
      }
      PendingWrite.END -> scheduleTimeout(COMMAND_ACK_TIMEOUT_MS, LightOtaErrorCode.END_ACK_INVALID, false)
    }
    // The DATA branch may already have started the next packet write. Deferred notifications are
    // replayed only when nothing is in flight, which in the DATA case means after the last packet
    // of a sector.
    if (pendingWrite == null) drainDeferredNotifications()
  }

  private fun drainDeferredNotifications() {
    // Replay stops as soon as a handler starts a new write or finishes the task. The rest stay
    // queued until the next write completes.
    while (!finished && pendingWrite == null) {
      val deferred = deferredNotifications.removeFirstOrNull() ?: return
      when (deferred.first) {
        DATA_UUID -> handleSectorNotification(deferred.second)
        COMMAND_UUID -> handleCommandNotification(deferred.second)
      }
    }
  }

  private fun emit(nextPhase: Phase, extra: WritableMap? = null) {
    phase = nextPhase
    eventSink(event(nextPhase, extra))
  }

  private fun event(nextPhase: Phase, extra: WritableMap?): WritableMap =
    Arguments.createMap().apply {
      putString("taskId", taskId)
      putString("phase", nextPhase.wireValue)
      // Long values become doubles because WritableMap has no long type. Values of other types are
      // dropped.
      extra?.toHashMap()?.forEach { (key, value) ->
        when (value) {
          is Int -> putInt(key, value)
          is Long -> putDouble(key, value.toDouble())
          is Double -> putDouble(key, value)
          is Boolean -> putBoolean(key, value)
          is String -> putString(key, value)
        }
      }
    }

  private fun progress(): WritableMap =
    Arguments.createMap().apply {
      putDouble("bytesSent", confirmedBytes.toDouble())
      putDouble("totalBytes", totalBytes.toDouble())
      // Capped at the last index, so after the final increment a 3-sector file still reports index
      // 2.
      putInt("sectorIndex", minOf(sectorIndex, maxOf(0, sectorCount - 1)))
      putInt("sectorCount", sectorCount)
      putInt("sectorRetryCount", sectorCrcRetryCount)
    }

  private fun fail(code: LightOtaErrorCode, retryable: Boolean) {
    if (finished) return
    // Setting finished before cleanup makes fail and finishCompleted run at most once between
    // them, so completion is called exactly once.
    finished = true
    cleanup()
    phase = Phase.FAILED
    eventSink(event(Phase.FAILED, Arguments.createMap().apply {
      putString("code", code.wireValue)
      putBoolean("retryable", retryable)
    }))
    completion(false)
  }

  private fun finishCompleted() {
    if (finished) return
    finished = true
    cleanup()
    emit(Phase.COMPLETED, Arguments.createMap().apply {
      putDouble("bytesSent", totalBytes.toDouble())
      putDouble("totalBytes", totalBytes.toDouble())
    })
    completion(true)
  }

  private fun cleanup() {
    cancelTimeout()
    stopScan()
    pendingWrite = null
    runCatching { file?.close() }
    file = null
    // gatt is cleared before disconnect, so the resulting STATE_DISCONNECTED callback fails the
    // connection != gatt check and is dropped.
    val connection = gatt
    gatt = null
    runCatching { connection?.disconnect() }
    runCatching { connection?.close() }
    notificationQueue.clear()
    deferredNotifications.clear()
  }

  private fun stopScan() {
    if (!scanning) return
    scanning = false
    runCatching { scanner.stopScan(scanCallback) }
  }

  private fun scheduleTimeout(delayMs: Long, code: LightOtaErrorCode, retryable: Boolean) {
    cancelTimeout()
    // Only one timeout is ever pending, and scheduling a new one replaces the previous one.
    val runnable = Runnable { fail(code, retryable) }
    timeout = runnable
    handler.postDelayed(runnable, delayMs)
  }

  private fun cancelTimeout() {
    timeout?.let(handler::removeCallbacks)
    timeout = null
  }

  @Suppress("DEPRECATION")
  private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
    val connection = gatt ?: return false
    // From Android 13 the value is passed directly and a status code is returned. Older versions
    // stage it on the characteristic.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      connection.writeCharacteristic(characteristic, value, characteristic.writeType) == BluetoothGatt.GATT_SUCCESS
    } else {
      characteristic.value = value
      connection.writeCharacteristic(characteristic)
    }
  }

  @Suppress("DEPRECATION")
  private fun writeDescriptor(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      connection.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
    } else {
      descriptor.value = value
      connection.writeDescriptor(descriptor)
    }

  // Notifications that arrive while a write is in flight are queued and replayed once it completes.
  private fun handleChanged(
    connection: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
  ) {
    handler.post {
      if (finished || connection != gatt) return@post
      // At most one GATT write is in flight. A notification that arrives meanwhile is held so its
      // handler cannot start a second write alongside the pending one.
      if (pendingWrite != null) {
        // A copy is stored so that later changes to the passed array do not alter the queued
        // bytes. Notifications from the progress and customer characteristics are queued too, but
        // replay ignores them.
        deferredNotifications.addLast(characteristic.uuid to value.copyOf())
      } else when (characteristic.uuid) {
        DATA_UUID -> handleSectorNotification(value.copyOf())
        COMMAND_UUID -> handleCommandNotification(value.copyOf())
      }
    }
  }

  private fun hasProperty(
    characteristic: BluetoothGattCharacteristic,
    property: Int,
  ) = characteristic.properties and property != 0

  private fun canWrite(characteristic: BluetoothGattCharacteristic) =
    hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE) ||
      hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

  private fun canSubscribe(characteristic: BluetoothGattCharacteristic) =
    hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY) ||
      hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE)

}

/*
 * Chooses write without response when the characteristic supports it, otherwise acknowledged
 * default writes, for OTA data.
 */
fun preferredOtaDataWriteType(properties: Int): Int =
  if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
  } else {
    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
  }
