/*
 * Checks GardenQrScannerManager and its view under Robolectric with no camera. Views are created
 * from the package's single manager over a ThemedReactContext on the test host, which records the
 * events they send. One test attaches a view without the camera permission and drives it through
 * layout and a second resume, expecting a single error. The other sets props through
 * updateProperties and reads the view's private fields.
 */
package com.dallalor.garden.scanner

import android.app.Activity
import android.os.Looper
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GardenQrScannerViewTest {
  private val host = TestHost(RuntimeEnvironment.getApplication())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val manager = GardenQrScannerPackage().createViewManagers(host).single() as GardenQrScannerManager

  /**
   * Reads a private field by name via reflection; a renamed field makes getDeclaredField throw
   * NoSuchFieldException.
   */
  private fun field(view: GardenQrScannerView, name: String) =
    GardenQrScannerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)

  @Test
  fun `without the camera permission the attached view reports camera_permission_denied once`() {
    host.onHostResume(activity)
    val view = manager.createView(7, ThemedReactContext(host, activity), null, null, null)

    activity.setContentView(view)
    shadowOf(Looper.getMainLooper()).idle()
    // A second resume and a relayout give the view more chances to report, so the one-item list
    // shows the error is not repeated.
    host.onHostResume(activity)
    view.requestLayout()
    shadowOf(Looper.getMainLooper()).idle()

    val errors = host.eventsNamed("topScannerError")
    assertEquals(listOf("camera_permission_denied"), errors.map { it.getString("errorMessage") })
    assertEquals(
      mapOf(
        "topReadCode" to mapOf("registrationName" to "onReadCode"),
        "topScannerError" to mapOf("registrationName" to "onError"),
      ),
      manager.exportedCustomDirectEventTypeConstants,
    )
  }

  @Test
  fun `the scanningEnabled and torchOn props reach the view`() {
    val view = manager.createView(8, ThemedReactContext(host, activity), null, null, null)

    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("scanningEnabled", false, "torchOn", true)))

    assertEquals(false, field(view, "scanningEnabled"))
    assertEquals(true, field(view, "torchOn"))
  }
}
