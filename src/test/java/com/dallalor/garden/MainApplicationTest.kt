/*
 * Boots MainApplication under Robolectric with SoLoader and DefaultReactHost shadowed, then checks
 * three things in one pass: the native-library setup, the packages handed to the React host and
 * the surface MainActivity shows. The host returned by ShadowDefaultReactHost keeps the package
 * list and every surface created on it, and that is how the assertions see what the app passed in.
 */
package com.dallalor.garden

import android.view.ViewGroup
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * instrumentedPackages lets Robolectric apply the shadows to classes in these React Native and
 * SoLoader packages, which it would otherwise load uninstrumented.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
  application = MainApplication::class,
  shadows = [ShadowSoLoader::class, ShadowDefaultReactHost::class],
  instrumentedPackages = ["com.facebook.react.defaults", "com.facebook.soloader", "com.facebook.react.internal.featureflags"],
)
class MainApplicationTest {
  @Test
  fun startsReactNativeWithTheGardenPackagesAndShowsGardenMobile() {
    val application = RuntimeEnvironment.getApplication() as MainApplication
    assertSame(OpenSourceMergedSoMapping, ShadowSoLoader.mapping)
    assertTrue(ShadowSoLoader.libraries.contains("react_newarchdefaults"))

    val host = application.reactHost as StandInReactHost
    assertTrue(host.packages.first() is MainReactPackage)
    val context = TestHost(application)
    // Each package after the main one is asked for its native modules and then its view managers.
    // The expected list therefore fixes both the order of the packages in the host list and the
    // order within each package.
    val names = host.packages.drop(1).flatMap { reactPackage ->
      reactPackage.createNativeModules(context).map { it.name } + reactPackage.createViewManagers(context).map { it.name }
    }
    assertEquals(
      listOf("GardenAudioCapture", "GardenEspTouch", "GardenLightOta", "GardenWifiInfo", "GardenQrScanner", "GardenYardLocation"),
      names,
    )

    // By the time setup() has taken the activity through its lifecycle, exactly one surface must
    // have been created on the host and started.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    val surface = host.surfaces.single()
    assertEquals("GardenMobile", surface.moduleName)
    assertTrue(surface.isRunning)
    assertSame(surface.view, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
  }
}
