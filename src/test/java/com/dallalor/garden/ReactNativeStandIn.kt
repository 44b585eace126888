/*
 * A stand-in for React Native's native half and the JS runtime that it runs, which cannot load
 * on the JVM: Robolectric shadows of SoLoader and DefaultReactHost, and a host and surface that
 * keep what the app hands them and do nothing else. The app's own classes and React Native's
 * Java classes run for real around it.
 */
package com.dallalor.garden

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    var mapping: ExternalSoMapping? = null
    val libraries = mutableListOf<String>()

    @JvmStatic @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
      mapping = externalSoMapping
      // The feature flags' native accessor is not there: they answer from Java.
      ReactNativeFeatureFlagsForTests.setUp()
    }

    @JvmStatic @Implementation
    fun loadLibrary(shortName: String): Boolean = libraries.add(shortName)
  }
}

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = StandInReactHost(packageList)
  }
}

/** Answers every call with nothing: null, false or 0. */
private inline fun <reified T> nothing(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    when (method.returnType) {
      java.lang.Boolean.TYPE -> false
      Integer.TYPE -> 0
      else -> null
    }
  } as T

class StandInReactHost(val packages: List<ReactPackage>) : ReactHost by nothing() {
  val surfaces = mutableListOf<StandInSurface>()

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    StandInSurface(context, moduleName).also { surfaces += it }
}

class StandInSurface(override val context: Context, override val moduleName: String) : ReactSurface by nothing() {
  override val view: ViewGroup = ReactRootView(context)
  override var isRunning = false

  override fun start(): TaskInterface<Void> = nothing<TaskInterface<Void>>().also { isRunning = true }
}
