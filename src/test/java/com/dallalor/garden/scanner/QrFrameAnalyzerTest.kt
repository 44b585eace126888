/*
 * Tests QrFrameAnalyzer with a scripted BarcodeScanner and hand-built camera frames, so no native
 * decoder or camera runs. StandInScanner answers each InputImage with the next queued task, and
 * Frame counts its close calls. The analyzer gets a direct executor, so its callbacks run inline,
 * with decoded codes collected in frames and reported failures counted in failures. The tests
 * check that every frame is closed whatever happens to it, that a failure is reported only after
 * five in a row, and that closing waits for frames still decoding.
 */
package com.dallalor.garden.scanner

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.interfaces.Detector
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Stands in for ML Kit's decoder, which is native code: each frame gets the next queued answer. */
private class StandInScanner : BarcodeScanner {
  /**
   * Each process call takes one entry. removeFirst throws NoSuchElementException when nothing is
   * queued, so each decoded frame needs exactly one answer.
   */
  val answers = ArrayDeque<() -> Task<List<Barcode>>>()
  var processed = 0
  var closed = 0

  /**
   * The count rises before the answer runs, so a frame whose answer throws is still counted.
   */
  override fun process(image: InputImage): Task<List<Barcode>> {
    processed += 1
    return answers.removeFirst()()
  }

  override fun close() {
    closed += 1
  }

  /**
   * Every other overload throws, so a call through one would fail the test.
   */
  override fun process(image: MlImage): Task<List<Barcode>> = throw UnsupportedOperationException()
  override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> = throw UnsupportedOperationException()
  override fun process(image: Image, rotation: Int): Task<List<Barcode>> = throw UnsupportedOperationException()
  override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = throw UnsupportedOperationException()
  override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> =
    throw UnsupportedOperationException()
  override fun getDetectorType(): Int = Detector.TYPE_BARCODE_SCANNING
  override fun getOptionalFeatures(): Array<Feature> = emptyArray()
}

/** A stand-in camera frame: a 640x480 YUV image, or none. */
private class Frame(withImage: Boolean = true) : ImageProxy {
  var closed = 0
  /**
   * With withImage false, getImage returns null and the frame has nothing to decode.
   */
  private val media = if (!withImage) null else object : Image() {
    override fun getFormat() = 35
    override fun getWidth() = 640
    override fun getHeight() = 480
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    // One 640x480 plane and two quarter-size planes, all with zeroed buffers.
    override fun getPlanes(): Array<Plane> = Array(3) { index ->
      object : Plane() {
        override fun getRowStride() = if (index == 0) 640 else 320
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(if (index == 0) 640 * 480 else 320 * 240)
      }
    }
    override fun close() = Unit
  }

  /**
   * Counts only the proxy's own close; the inner Image's close does nothing.
   */
  override fun close() {
    closed += 1
  }

  override fun getCropRect() = Rect(0, 0, 640, 480)
  override fun setCropRect(rect: Rect?) = Unit
  override fun getFormat() = 35
  override fun getHeight() = 480
  override fun getWidth() = 640
  override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
  override fun getImage(): Image? = media
  override fun getImageInfo(): ImageInfo = object : ImageInfo {
    override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
    override fun getTimestamp() = 0L
    override fun getRotationDegrees() = 90
    override fun populateExifData(builder: ExifData.Builder) = Unit
  }
}

@RunWith(RobolectricTestRunner::class)
class QrFrameAnalyzerTest {
  private val scanner = StandInScanner()
  private val frames = mutableListOf<List<Barcode>>()
  private var failures = 0
  /**
   * The executor runs each task on the calling thread, so listeners fire inside analyze or
   * setResult and assertions can follow directly.
   */
  private val analyzer = QrFrameAnalyzer(scanner, Executor { it.run() }, { codes, _ -> frames += codes }, { failures += 1 })

  init {
    // What ML Kit's init provider does in the app's merged manifest.
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
  }

  private fun succeed(codes: List<Barcode> = emptyList()) = scanner.answers.add { Tasks.forResult(codes) }

  private fun failFrame() = scanner.answers.add { Tasks.forException(IllegalStateException("decoder")) }

  @Test
  fun `each frame's codes are handed on and every frame is closed`() {
    val codes = emptyList<Barcode>()
    succeed(codes)
    val decoded = Frame()
    val empty = Frame(withImage = false)
    // This answer throws from process itself rather than returning a failed task, and the frame
    // must still be closed.
    scanner.answers.add { throw IllegalStateException("decoder") }
    val throwing = Frame()

    listOf(decoded, empty, throwing).forEach(analyzer::analyze)

    assertSame(codes, frames.single())
    assertEquals(listOf(1, 1, 1), listOf(decoded, empty, throwing).map { it.closed })
    // Two, not three, because the imageless frame never reaches the scanner.
    assertEquals(2, scanner.processed)
  }

  @Test
  fun `a failure is reported only after five in a row`() {
    repeat(4) { failFrame() }
    // This success breaks the run, so the next four failures start a new count, and the single
    // failure queued later is the fifth in a row.
    succeed()
    repeat(4) { failFrame() }
    repeat(9) { analyzer.analyze(Frame()) }
    assertEquals(0, failures)

    failFrame()
    analyzer.analyze(Frame())
    assertEquals(1, failures)
  }

  @Test
  fun `the scanner closes only after the frames in flight finish`() {
    val inFlight = TaskCompletionSource<List<Barcode>>()
    scanner.answers.add { inFlight.task }
    val first = Frame()
    analyzer.analyze(first)

    // Closing with a frame in flight keeps the scanner open. A frame arriving after close is
    // closed without being processed.
    analyzer.close()
    val late = Frame()
    analyzer.analyze(late)
    assertEquals(0, scanner.closed)
    assertEquals(1, late.closed)
    assertEquals(1, scanner.processed)

    // Finishing the pending task closes the first frame and then the scanner, and its result is
    // not handed on after close.
    inFlight.setResult(emptyList())
    assertEquals(1, scanner.closed)
    assertEquals(1, first.closed)
    assertTrue(frames.isEmpty())
  }
}
