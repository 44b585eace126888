/*
 * Embeds a CameraX back-camera preview in a React Native view and binds an image analysis stream
 * that runs ML Kit QR detection, reporting reads and errors as React events. Attach, layout and
 * host-resume callbacks all lead to startCamera, which binds only when the view is attached,
 * sized, resumed and has camera permission. Detach, pause, destroy, dispose and errors lead to
 * stopCamera. Each bound camera lives in a Session, and generation counters on the view and on the
 * session make stale provider callbacks and analyzer results do nothing after a stop or restart.
 */
package com.dallalor.garden.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.OutputTransform
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Hosts a CameraX preview with ML Kit QR analysis and emits scanner events
 * to React.
 */
internal class GardenQrScannerView(
  private val reactContext: ThemedReactContext,
) : FrameLayout(reactContext), LifecycleEventListener {
  private val mainExecutor = ContextCompat.getMainExecutor(context)
  /**
   * A single thread, so frame analysis runs one task at a time off the main thread; it is shut
   * down only in dispose.
   */
  private val analysisExecutor = Executors.newSingleThreadExecutor()
  private val viewFinder = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }
  private var provider: ProcessCameraProvider? = null
  private var session: Session? = null
  /**
   * Bumped by every startCamera and stopCamera; a provider callback whose captured value no longer
   * matches has been superseded and returns at once.
   */
  private var bindingGeneration = 0
  /**
   * True while a provider request is pending, so repeated triggers don't start a second binding.
   */
  private var starting = false
  /**
   * Once fail sets this, startCamera refuses to run for the rest of this view's life.
   */
  private var failed = false
  private var disposed = false
  private var torchOn = false
  private var scanningEnabled = true
  /**
   * Seeded from the host's current lifecycle state rather than assumed false, because startCamera
   * requires it to be true.
   */
  private var hostResumed =
    reactContext.reactApplicationContext.lifecycleState ==
      LifecycleState.RESUMED
  /**
   * Coalesces any number of requestLayout calls into one posted native layout pass.
   */
  private var previewLayoutScheduled = false

  init {
    addView(viewFinder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    reactContext.addLifecycleEventListener(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Posted so the start runs after the attach completes; startCamera still returns early while
    // width or height is zero.
    post {
      if (!disposed && isAttachedToWindow) {
        measureAndLayoutNativeContent()
        startCamera()
      }
    }
  }

  override fun onDetachedFromWindow() {
    stopCamera()
    super.onDetachedFromWindow()
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    // Keeps the preview filling the view and retargets both use cases to the display rotation, so
    // later frames match the current orientation.
    layoutPreview()
    val rotation = display?.rotation ?: Surface.ROTATION_0
    session?.preview?.targetRotation = rotation
    session?.analysis?.targetRotation = rotation
    // A bounds change may bring the first nonzero size that startCamera needs; posting keeps
    // camera binding out of the layout pass.
    if (changed) post { startCamera() }
  }

  override fun requestLayout() {
    super.requestLayout()
    if (previewLayoutScheduled) return
    previewLayoutScheduled = true
    post {
      previewLayoutScheduled = false
      if (!disposed && isAttachedToWindow) measureAndLayoutNativeContent()
    }
  }

  /**
   * Runs a native measure and layout pass over the current bounds.
   */
  private fun measureAndLayoutNativeContent() {
    // Skipped until the view has a nonzero size, since EXACTLY specs of zero would collapse the
    // preview.
    if (width <= 0 || height <= 0) return
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  private fun layoutPreview() {
    if (width <= 0 || height <= 0) return
    viewFinder.measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    viewFinder.layout(0, 0, width, height)
  }

  override fun onHostResume() {
    hostResumed = true
    startCamera()
  }

  override fun onHostPause() {
    hostResumed = false
    stopCamera()
  }

  override fun onHostDestroy() {
    hostResumed = false
    stopCamera()
  }

  fun setTorchOn(enabled: Boolean) {
    // Remembered so a session bound later gets the same torch state in startCamera; with no
    // session, only the flag changes.
    torchOn = enabled
    session?.camera?.cameraControl?.enableTorch(enabled)
  }

  fun setScanningEnabled(enabled: Boolean) {
    // The old analyzer is always stopped, and a new one with a fresh policy and read gate starts
    // only when enabling; with no session, the flag is applied at the next bind.
    if (enabled == scanningEnabled) return
    scanningEnabled = enabled
    session?.let { active ->
      stopAnalysis(active)
      if (enabled) {
        try {
          startAnalysis(active)
        } catch (_: Exception) {
          fail("qr_initialization_failed")
        }
      }
    }
  }

  private fun startCamera() {
    // Any of disposed, failed, detached, paused, unsized, already starting or already bound makes
    // this a no-op, so every trigger can call it freely.
    if (disposed || failed || !isAttachedToWindow ||
      !hostResumed || width == 0 || height == 0 ||
      starting || session != null
    ) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED
    ) {
      fail("camera_permission_denied")
      return
    }
    // Binding needs a LifecycleOwner; if the current activity isn't one, the view stays idle and
    // reports no error.
    val activity = reactContext.currentActivity as? LifecycleOwner ?: return
    val generation = ++bindingGeneration
    starting = true
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener({
      // Only stopCamera can bump the generation while a request is pending, because startCamera
      // returns early while starting is true; stopCamera already clears starting, so returning
      // here leaves no stuck flag.
      if (generation != bindingGeneration || disposed ||
        !hostResumed || !isAttachedToWindow
      ) return@addListener
      starting = false
      try {
        val provider = providerFuture.get()
        this.provider = provider
        val rotation = display?.rotation ?: Surface.ROTATION_0
        val preview = Preview.Builder().setTargetRotation(rotation).build()
          .also { it.setSurfaceProvider(viewFinder.surfaceProvider) }
        // Asks for analysis frames near 1920x1080 at 16:9, falling back to the closest lower size
        // first and then a higher one.
        val resolution = ResolutionSelector.Builder()
          .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
          .setResolutionStrategy(
            ResolutionStrategy(
              Size(1920, 1080),
              ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
            ),
          )
          .build()
        // KEEP_ONLY_LATEST drops frames that arrive while one is being analyzed, so slow detection
        // never builds a queue.
        val analysis = ImageAnalysis.Builder()
          .setResolutionSelector(resolution)
          .setTargetRotation(rotation)
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        // Sharing the preview's viewport crops both use cases to the same visible region, so
        // analysis boxes line up with what is shown; if the viewport is null, the group is built
        // without one.
        val group = UseCaseGroup.Builder()
          .addUseCase(preview)
          .addUseCase(analysis)
          .apply { viewFinder.viewPort?.let { setViewPort(it) } }
          .build()
        val camera = provider.bindToLifecycle(
          activity,
          CameraSelector.DEFAULT_BACK_CAMERA,
          group,
        )
        val active = Session(camera, preview, analysis)
        session = active
        // Reapplies the remembered torch state to the newly bound camera.
        camera.cameraControl.enableTorch(torchOn)
        if (scanningEnabled) startAnalysis(active)
      } catch (_: Exception) {
        // A failure in provider retrieval, binding or analyzer setup sets failed and sends a
        // single error event.
        fail("camera_initialization_failed")
      }
    }, mainExecutor)
  }

  private fun startAnalysis(active: Session) {
    // Bumping the session's analysis generation makes callbacks from an earlier analyzer on the
    // same session fail isCurrent.
    active.analysisGeneration += 1
    val analysisGeneration = active.analysisGeneration
    active.policy = QrScanPolicy()
    active.readGate = QrReadGate()
    // Every start of scanning returns zoom to 1x, alongside a new policy and read gate.
    active.camera.cameraControl.setZoomRatio(1f)
    val options = BarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
      .enableAllPotentialBarcodes()
      .setZoomSuggestionOptions(
        ZoomSuggestionOptions.Builder { zoom ->
          if (!isCurrent(active, analysisGeneration)) return@Builder false
          // A zoom suggestion also counts as a sighting for the policy; adjustZoom's result tells
          // ML Kit whether a zoom was applied.
          val now = SystemClock.elapsedRealtime()
          active.policy.observeCandidate(true, now)
          adjustZoom(active, zoom, now)
        }.setMaxSupportedZoomRatio(maximumZoom(active)).build(),
      )
      .build()
    val scanner = BarcodeScanning.getClient(options)
    // The frame and failure callbacks both pass through isCurrent, so a stopped or replaced
    // analyzer cannot act on the view.
    val frameAnalyzer = QrFrameAnalyzer(
      scanner,
      mainExecutor,
      { codes, transform ->
        if (isCurrent(active, analysisGeneration)) handleFrame(active, codes, transform)
      },
      {
        if (isCurrent(active, analysisGeneration)) fail("qr_analysis_failed")
      },
    )
    active.analyzer = frameAnalyzer
    active.analysis.setAnalyzer(analysisExecutor, frameAnalyzer)
  }

  private fun isCurrent(active: Session, generation: Int): Boolean =
    session === active &&
      active.analysisGeneration == generation &&
      active.analyzer != null &&
      scanningEnabled && hostResumed && isAttachedToWindow && !disposed

  private fun maximumZoom(active: Session): Float {
    val value = active.camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
    // Clamps to the range 1 to 3: a missing, non-finite or below-1 maximum gives 1, a reported 8.0
    // gives 3.0, and 2.5 stays 2.5.
    return if (!value.isFinite() || value < 1f) 1f else value.coerceAtMost(3f)
  }

  private fun adjustZoom(
    active: Session,
    suggested: Float,
    now: Long,
  ): Boolean {
    // Without a known current ratio, no zoom is applied and false is returned.
    val current = active.camera.cameraInfo.zoomState.value?.zoomRatio ?: return false
    val next = active.policy.nextZoom(suggested, current, maximumZoom(active), now)
    if (next == null) return false
    active.camera.cameraControl.setZoomRatio(next)
    return true
  }

  private fun handleFrame(
    active: Session,
    codes: List<Barcode>,
    source: OutputTransform,
  ) {
    if (width <= 0 || height <= 0) return
    val target = viewFinder.outputTransform ?: return
    // Maps boxes from analysis-image coordinates into preview view pixels.
    val transform = CoordinateTransform(source, target)
    val detected = codes.mapNotNull { code ->
      code.boundingBox?.let { box ->
        val view = RectF(box)
        transform.mapRect(view)
        // A code whose mapped center falls outside the view is dropped, so it is never read,
        // focused or counted as a candidate.
        if (view.centerX() in 0f..width.toFloat() &&
          view.centerY() in 0f..height.toFloat()
        ) Pair(code, view) else null
      }
    }.sortedBy { (_, rect) ->
      val dx = rect.centerX() / width - .5f
      val dy = rect.centerY() / height - .5f
      dx * dx + dy * dy
    }
    val now = SystemClock.elapsedRealtime()
    // Each frame tells the policy whether any on-screen code was seen.
    active.policy.observeCandidate(detected.isNotEmpty(), now)

    // The most central code with a non-blank value, or null when there is none; the gate receives
    // null too.
    val payload = detected.firstOrNull { !it.first.rawValue.isNullOrBlank() }?.first?.rawValue
    // When the gate accepts, one read event is sent and the focus and zoom steps are skipped for
    // this frame.
    if (active.readGate.accept(payload, now)) {
      emit("topReadCode", Arguments.createMap().apply {
        putString("codeStringValue", payload)
      })
      return
    }

    // Focus aims at the most central on-screen code even when it had no readable value; the policy
    // decides from its normalized center whether to refocus.
    detected.firstOrNull()?.second?.let { target ->
      val normalizedX = target.centerX() / width
      val normalizedY = target.centerY() / height
      if (active.policy.shouldFocus(normalizedX, normalizedY, now)) {
        val point = viewFinder.meteringPointFactory.createPoint(
          target.centerX(),
          target.centerY(),
        )
        // Runs autofocus and auto-exposure at that point, cancelled after two seconds, and is sent
        // only when the camera supports the action.
        val action = FocusMeteringAction.Builder(
          point,
          FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
        ).setAutoCancelDuration(2, TimeUnit.SECONDS).build()
        if (active.camera.cameraInfo.isFocusMeteringSupported(action)) {
          active.camera.cameraControl.startFocusAndMetering(action)
        }
      }
    }

    // Only frames with no on-screen code let the policy ask for a zoom reset.
    if (detected.isEmpty()) {
      val currentZoom = active.camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
      val reset = active.policy.resetZoomAfterTargetLoss(
        currentZoom,
        maximumZoom(active),
        now,
      )
      if (reset != null) active.camera.cameraControl.setZoomRatio(reset)
    }
  }

  private fun stopAnalysis(active: Session) {
    // Bumping the generation first makes results still queued from this analyzer fail isCurrent
    // before it is detached and closed.
    active.analysisGeneration += 1
    active.analysis.clearAnalyzer()
    active.analyzer?.close()
    active.analyzer = null
  }

  private fun stopCamera() {
    // Bumped even with no session, which cancels a pending provider request.
    bindingGeneration += 1
    starting = false
    val active = session ?: return
    session = null
    stopAnalysis(active)
    // The torch is turned off before the two use cases are unbound; torchOn is kept so the next
    // bind restores it.
    active.camera.cameraControl.enableTorch(false)
    provider?.unbind(active.preview, active.analysis)
  }

  private fun fail(code: String) {
    // At most one error is reported per view, and startCamera never rebinds after this.
    if (failed || disposed) return
    failed = true
    stopCamera()
    emit("topScannerError", Arguments.createMap().apply {
      putString("errorMessage", code)
    })
  }

  private fun emit(name: String, data: WritableMap) {
    // Events are dropped once the view is disposed or detached.
    if (disposed || !isAttachedToWindow) return
    UIManagerHelper.getEventDispatcher(reactContext)?.dispatchEvent(
      ScannerEvent(UIManagerHelper.getSurfaceId(reactContext), id, name, data),
    )
  }

  fun dispose() {
    // Repeated calls do nothing; the view never restarts, and the executor stops taking new
    // analysis work.
    if (disposed) return
    disposed = true
    stopCamera()
    reactContext.removeLifecycleEventListener(this)
    analysisExecutor.shutdown()
  }

  /**
   * One bound camera and its use cases, plus scanning state that each startAnalysis replaces.
   */
  private class Session(
    val camera: Camera,
    val preview: Preview,
    val analysis: ImageAnalysis,
  ) {
    var analysisGeneration = 0
    var analyzer: QrFrameAnalyzer? = null
    var policy = QrScanPolicy()
    var readGate = QrReadGate()
  }

  private class ScannerEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val data: WritableMap,
  ) : Event<ScannerEvent>(surfaceId, viewId) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = data
    /**
     * Each event is distinct, so the dispatcher never merges them.
     */
    override fun canCoalesce(): Boolean = false
  }
}
