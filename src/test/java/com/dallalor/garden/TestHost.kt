/*
 * Gives the module and view tests a React context that runs without JavaScript: its queues run on
 * the main looper, every emitted or dispatched event goes into one list, and promises can be
 * awaited. A test builds a TestHost, gets its module through module(), calls methods with a
 * RecordingPromise, then either awaits the promise or polls with waitFor for events that other
 * threads produce. Event payloads are read back as JavaOnlyMap, which holds only while
 * ShadowArguments is active.
 */
package com.dallalor.garden

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The test host: stands in for React Native's JS side. It records the events that modules emit
 * and that views dispatch (it answers UIManagerHelper.getEventDispatcher) and, with
 * [ShadowArguments], answers Arguments with Java-only maps, since the native maps need React
 * Native's native library.
 */
class TestHost(context: Context) : BridgeReactContext(context), EventDispatcherProvider {
  /**
   * This list is thread-safe, so worker threads can append while the test thread filters. Each
   * entry is an event name and its payload, in arrival order.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    // React Native's queue threads, all on the main looper that Robolectric runs.
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // The handler rethrows instead of handling, so an exception in queued work surfaces in the
    // test rather than being dropped.
    val rethrow = object : QueueThreadExceptionHandler {
      override fun handleException(e: Exception) = throw e
    }
    // Both the native-modules queue and the JS queue use the main spec, so work posted to either
    // runs only when Robolectric runs the main looper.
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main), rethrow))
  }

  /**
   * getJSModule answers every interface with this object, so a module's device events land in
   * events with the payload it passed.
   */
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events += eventName to data
    }
  }

  private val dispatcher = object : EventDispatcher {
    // Dispatching runs the event's own dispatch against a recorder, so view events are listed by
    // name and params just like module events.
    override fun dispatchEvent(event: Event<*>) =
      event.dispatch(object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
          events += eventName to params
        }
      })

    // Listeners and batching are no-ops because each event is recorded the moment it is
    // dispatched.
    override fun dispatchAllEvents() = Unit
    override fun addListener(listener: EventDispatcherListener) = Unit
    override fun removeListener(listener: EventDispatcherListener) = Unit
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun onCatalystInstanceDestroyed() = Unit
  }

  override fun getEventDispatcher(): EventDispatcher = dispatcher

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

  /**
   * Reports a live instance so that code which checks before emitting goes on to emit.
   */
  override fun hasActiveReactInstance(): Boolean = true

  /**
   * A null or non-map payload fails the cast, so use this only for events that send a map.
   */
  fun eventsNamed(name: String): List<JavaOnlyMap> =
    events.filter { it.first == name }.map { it.second as JavaOnlyMap }

  /** Creates the package's one native module, as React Native does with MainApplication's list. */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(reactPackage: ReactPackage): T =
    reactPackage.createNativeModules(this).single() as T
}

/**
 * This shadow is active only in tests that list it in their shadows and instrument
 * com.facebook.react.bridge. There, maps and arrays built through Arguments are plain Java objects
 * that a test can read back.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** Waits up to 10 s for work on other threads, such as a capture loop or a provisioning task. */
fun waitFor(condition: () -> Boolean) {
  // Polls every 5 ms. A condition that is already true returns at once; after 10,000 ms, check
  // throws IllegalStateException with "timed out".
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(5)
  }
}

/** Records how React Native's JS side would see the promise settle. */
class RecordingPromise : Promise {
  /**
   * The latch opens on the first resolve or reject. Later calls still overwrite the fields but
   * cannot close it again.
   */
  private val settled = CountDownLatch(1)
  /**
   * Volatile because the module may settle the promise on a worker thread while the test reads it.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var isResolved = false

  /**
   * Non-blocking, for checking that nothing has settled yet.
   */
  val isSettled: Boolean get() = settled.count == 0L

  /**
   * Blocks for up to the given number of seconds and returns this for chaining. If the promise has
   * not settled in time, it throws IllegalStateException.
   */
  fun await(seconds: Long = 10): RecordingPromise = apply {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "promise did not settle" }
  }

  override fun resolve(value: Any?) {
    // The fields are written before countDown, so a thread returning from await sees them.
    this.value = value
    isResolved = true
    settled.countDown()
  }

  /**
   * Keeps only the code; messages, throwables and userInfo are dropped, and isResolved stays
   * false.
   */
  private fun rejected(code: String?) {
    this.code = code
    settled.countDown()
  }

  override fun reject(code: String?, message: String?) = rejected(code)
  override fun reject(code: String?, throwable: Throwable?) = rejected(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = rejected(code)
  /**
   * Rejections without a code leave code null, the same as a rejection passed a null code.
   */
  override fun reject(throwable: Throwable) = rejected(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = rejected(null)
  override fun reject(code: String?, userInfo: WritableMap) = rejected(code)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = rejected(code)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = rejected(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = rejected(code)
  @Deprecated("Deprecated in React Native")
  override fun reject(message: String) = rejected(null)
}
