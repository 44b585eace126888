/*
 * Tests GardenEspTouchModule by running Espressif's provisioning task against a device played by a
 * UDP socket on loopback. The shadow parameter class points the task's target at loopback and cuts
 * its waits. The device thread counts datagrams on port 7001 and may send an acknowledgement to
 * port 18266, while Wi-Fi state comes from Robolectric's WifiManager shadow. The tests cover
 * reading the current network, a successful run, a run with no answer, refusing a second run, and
 * cancelling.
 */
package com.dallalor.garden.esptouch

import android.Manifest
import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.dallalor.garden.RecordingPromise
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import com.dallalor.garden.waitFor
import com.facebook.react.bridge.JavaOnlyMap
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Points Espressif's library at loopback, and shortens how long it waits for a device. Only this
 * class of the library is instrumented, so the rest keeps the real clock.
 */
@Implements(className = "com.espressif.iot.esptouch.task.EsptouchTaskParameter")
class ShadowEsptouchTaskParameter {
  @Implementation fun getTargetHostname(): String = InetAddress.getLoopbackAddress().hostAddress!!
  /**
   * With these waits, a run that hears nothing ends after about 2.5 s, well inside the 10 s that
   * RecordingPromise.await allows.
   */
  @Implementation fun getWaitUdpSendingMillisecond(): Int = 2_000
  @Implementation fun getWaitUdpReceivingMillisecond(): Int = 500
  @Implementation fun getWaitUdpTotalMillisecond(): Int = 2_500
}

@RunWith(RobolectricTestRunner::class)
@Config(
  shadows = [ShadowArguments::class, ShadowEsptouchTaskParameter::class],
  instrumentedPackages = ["com.facebook.react.bridge"],
)
class GardenEspTouchModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val host = TestHost(application)
  private val module: GardenEspTouchModule = host.module(GardenEspTouchPackage())
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * The task's datagrams arrive on this socket. The 10 s timeout keeps receive from blocking
   * forever, and closing the socket in tearDown also ends it.
   */
  private val device = DatagramSocket(InetSocketAddress(loopback, 7001)).apply { soTimeout = 10_000 }
  /**
   * Written by the device thread and read by the tests to know that the task is sending.
   */
  private val datagramsSeen = AtomicInteger()

  private fun connectWifi(ssid: String) {
    val wifi = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // The BSSID is set in lower case; getCurrentWifiInfo is expected to return it in upper case.
    shadowOf(wifi).setConnectionInfo(
      WifiInfo.Builder().setSsid(ssid.toByteArray()).setBssid("18:fe:34:a1:b2:c3").build(),
    )
  }

  private fun granted() {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    connectWifi("Garden")
  }

  /** The stand-in ESP device: takes the task's datagrams, then, if it answers, acknowledges. */
  private fun runDevice(answer: ByteArray?) = Thread {
    val buffer = ByteArray(1_500)
    try {
      // The device takes 20 datagrams before answering, so the task is mid-broadcast when the
      // acknowledgement arrives.
      while (datagramsSeen.get() < 20) {
        device.receive(DatagramPacket(buffer, buffer.size))
        datagramsSeen.incrementAndGet()
      }
      // Sent to the port the task listens on; with no answer, the thread simply ends.
      if (answer != null) device.send(DatagramPacket(answer, answer.size, InetSocketAddress(loopback, 18266)))
    } catch (_: Exception) {
    }
  }.apply { start() }

  @After
  fun tearDown() {
    module.invalidate()
    device.close()
  }

  @Test
  fun `getCurrentWifiInfo resolves the bare SSID and upper-case BSSID, or rejects`() {
    // No permission has been granted yet. The code is read without await, so the rejection must
    // happen inside the call.
    val denied = RecordingPromise()
    module.getCurrentWifiInfo(denied)
    assertEquals("PERMISSION_ERROR", denied.code)

    granted()
    val info = RecordingPromise()
    module.getCurrentWifiInfo(info)
    val map = info.value as JavaOnlyMap
    assertEquals("Garden", map.getString("ssid"))
    assertEquals("18:FE:34:A1:B2:C3", map.getString("bssid"))

    // An empty connection info has no usable SSID, so the call rejects.
    shadowOf(application.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(WifiInfo.Builder().build())
    val unknown = RecordingPromise()
    module.getCurrentWifiInfo(unknown)
    assertEquals("WIFI_ERROR", unknown.code)
  }

  @Test
  fun `startProvisioning resolves 200 with the device's IP and BSSID once it acknowledges`() {
    granted()
    // With the SSID "Garden" (6 bytes) and this 8-byte password, the first byte is 23.
    val password = "tomatoes"
    // The acknowledgement: SSID and password length plus 9, the device's BSSID, then its IP.
    val answer = byteArrayOf((6 + password.length + 9).toByte(), 0x18, 0xfe.toByte(), 0x34, 0xa1.toByte(), 0xb2.toByte(), 0xc3.toByte()) +
      loopback.address
    runDevice(answer)

    val promise = RecordingPromise()
    module.startProvisioning(password, 1, promise)

    val result = promise.await().value as JavaOnlyMap
    assertEquals(200, result.getInt("code"))
    assertEquals(loopback.hostAddress, result.getString("deviceIp"))
    // The BSSID comes back in lower case without colons, unlike in getCurrentWifiInfo.
    assertEquals("18fe34a1b2c3", result.getString("deviceBssid"))
  }

  @Test
  fun `with no device answering it resolves -1 and a second run meanwhile is refused`() {
    granted()
    runDevice(null)

    val promise = RecordingPromise()
    module.startProvisioning("tomatoes", 0, promise)
    val second = RecordingPromise()
    // This run is started while the first is still running, and it is rejected at once, again
    // without await.
    module.startProvisioning("tomatoes", 0, second)

    assertEquals("TASK_RUNNING_ERROR", second.code)
    // The first run resolves -1 once the shortened waits run out without an answer.
    assertEquals(-1, (promise.await().value as JavaOnlyMap).getInt("code"))
  }

  @Test
  fun `cancelProvisioning interrupts the running task and a new run can start`() {
    granted()
    runDevice(null)
    val promise = RecordingPromise()
    module.startProvisioning("tomatoes", 1, promise)
    // Cancels only after the task is sending, so the cancel reaches a running task.
    waitFor { datagramsSeen.get() > 0 }

    module.cancelProvisioning()

    // A 1 s wait is shorter than the 2.5 s total, so the -2 must come from the cancel and not from
    // a timeout.
    assertEquals(-2, (promise.await(1).value as JavaOnlyMap).getInt("code"))
    val next = RecordingPromise()
    // The cancelled run no longer blocks a new one, which times out with -1.
    module.startProvisioning("tomatoes", 1, next)
    assertEquals(-1, (next.await().value as JavaOnlyMap).getInt("code"))
  }

  @Test
  fun `a cancel before the worker registers its task still resolves -2`() {
    granted()
    val promise = RecordingPromise()
    // Cancels right after start, before the worker has registered its task.
    module.startProvisioning("tomatoes", 1, promise)
    module.cancelProvisioning()

    assertEquals(-2, (promise.await(1).value as JavaOnlyMap).getInt("code"))
  }
}
