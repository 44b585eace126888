/*
 * Feeds each camera frame to an ML Kit barcode scanner and reports the barcodes, with that frame's
 * output transform, on the main executor. A QrDetectorLifetime guard gates each frame and closes
 * the scanner through close(). Each acquired frame is closed and released when its scan completes
 * or fails.
 */
package com.dallalor.garden.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor

class QrFrameAnalyzer(
    private val scanner: BarcodeScanner,
    private val mainExecutor: Executor,
    private val onFrame: (List<Barcode>, OutputTransform) -> Unit,
    private val onFailure: () -> Unit
) : ImageAnalysis.Analyzer {
    private val lifetime = QrDetectorLifetime { scanner.close() }
    private val transformFactory = ImageProxyTransformFactory().apply { setUsingRotationDegrees(true) }
    private var failures = 0

    override fun analyze(image: ImageProxy) {
        // When the lifetime refuses the frame, the frame is closed without scanning and no release
        // is owed.
        if (!lifetime.acquire()) {
            image.close()
            return
        }
        try {
            val mediaImage = image.image ?: run {
                finish(image)
                return
            }
            // The transform is taken before scanning because finish closes the proxy once the task
            // completes.
            val outputTransform = transformFactory.getOutputTransform(image)
            scanner.process(InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees))
                .addOnSuccessListener(mainExecutor) { barcodes -> if (!lifetime.isClosed) { failures = 0; onFrame(barcodes, outputTransform) } }
                .addOnFailureListener(mainExecutor) { reportFailure() }
                .addOnCompleteListener(Executor { it.run() }) { finish(image) }
        } catch (_: Exception) {
            finish(image)
            mainExecutor.execute { reportFailure() }
        }
    }

    private fun reportFailure() {
        // Failures count only while the lifetime is open, and any success resets them. So
        // onFailure fires once, on the fifth failure in a row; later failures pass 5 and do not
        // fire it again.
        if (!lifetime.isClosed && ++failures == 5) onFailure()
    }

    private fun finish(image: ImageProxy) {
        image.close()
        lifetime.release()
    }

    fun close() = lifetime.close()
}
