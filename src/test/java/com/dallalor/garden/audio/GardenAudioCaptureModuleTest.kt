/*
 * Runs GardenAudioCaptureModule against Robolectric's ShadowAudioRecord, fed from a byte array.
 * The tests check that start streams the bytes as PCM events, that stop ends the capture thread
 * and releases the recorder, and that a missing permission or a failed read is reported. Each
 * AudioRecord the module creates is collected in recorders, and the capture thread is found by its
 * name.
 */
package com.dallalor.garden.audio

import android.Manifest
import android.media.AudioRecord
import android.util.Base64
import com.dallalor.garden.RecordingPromise
import com.dallalor.garden.ShadowArguments
import com.dallalor.garden.TestHost
import com.dallalor.garden.waitFor
import java.io.ByteArrayOutputStream
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GardenAudioCaptureModuleTest {
    private val application = RuntimeEnvironment.getApplication()
    private val host = TestHost(application)
    private val module: GardenAudioCaptureModule = host.module(GardenAudioCapturePackage())
    /**
     * Synchronized because the source provider runs on whichever thread builds the AudioRecord,
     * while the test reads the set.
     */
    private val recorders = Collections.synchronizedSet(mutableSetOf<AudioRecord>())

    /** The stand-in microphone: serves [samples] once, then [afterwards] on every read. */
    private fun microphone(samples: ByteArray, afterwards: Int = 0) {
        // This offset is shared by every source the provider makes, so a second recorder would
        // continue where the first one stopped.
        var offset = 0
        ShadowAudioRecord.setSourceProvider { record ->
            recorders += record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                    // Once the bytes are used up, each read sleeps 2 ms, which keeps the capture
                    // loop from spinning, and returns afterwards: 0 for no data, or an error code.
                    if (offset == samples.size) {
                        Thread.sleep(2)
                        return afterwards
                    }
                    // Serves at most size bytes per read. With 1,700 bytes and 640-byte reads,
                    // that is 640, 640, then 420.
                    val count = minOf(size, samples.size - offset)
                    samples.copyInto(data, start, offset, offset + count)
                    offset += count
                    return count
                }
            }
        }
    }

    private fun captureThreadAlive() = Thread.getAllStackTraces().keys.any { it.name == "GardenAudioCapture" && it.isAlive }

    @After
    fun tearDown() {
        // Stops any capture still running and clears the static source, which would otherwise feed
        // the next test.
        module.invalidate()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun `start streams the microphone's samples as base64 PCM events and stop ends the capture`() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 1,700 is not a multiple of 640, so the last event is shorter than the others.
        val samples = ByteArray(1_700) { (it * 7).toByte() }
        microphone(samples)

        val started = RecordingPromise()
        module.start(started)
        assertTrue(started.await().isResolved)
        // A start during a running capture also resolves; recorders.single() below shows that it
        // did not open a second recorder.
        val again = RecordingPromise()
        module.start(again)
        assertTrue(again.await().isResolved)

        val received = ByteArrayOutputStream()
        // Waits until the decoded payloads add up to all 1,700 bytes.
        waitFor { host.eventsNamed("GardenAudioCapturePcm").sumOf { Base64.decode(it.getString("base64"), 0).size } >= samples.size }
        host.eventsNamed("GardenAudioCapturePcm").forEach { event ->
            val bytes = Base64.decode(event.getString("base64"), Base64.NO_WRAP)
            // At 16,000 samples a second, mono and 16-bit, 640 bytes are 320 samples, or 20 ms of
            // audio.
            assertTrue(bytes.size <= 640)
            assertEquals(16_000, event.getInt("sampleRate"))
            assertEquals(1, event.getInt("channels"))
            assertEquals(16, event.getInt("bitsPerSample"))
            received.write(bytes)
        }
        // Joined in order, the events equal the input, so nothing was dropped, repeated or
        // reordered.
        assertArrayEquals(samples, received.toByteArray())

        val stopped = RecordingPromise()
        module.stop(stopped)
        assertTrue(stopped.await().isResolved)
        waitFor { !captureThreadAlive() }
        val record = recorders.single()
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.state)
        // No event may arrive in the 50 ms after stop.
        val count = host.events.size
        Thread.sleep(50)
        assertEquals(count, host.events.size)
    }

    @Test
    fun `without the microphone permission start rejects and records nothing`() {
        // The source is installed anyway, so any recorder the module created would show up in
        // recorders.
        microphone(ByteArray(640))

        val promise = RecordingPromise()
        module.start(promise)

        assertEquals("microphone_permission_denied", promise.await().code)
        assertTrue(recorders.isEmpty())
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun `a failed read gives one error event`() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The very first read returns ERROR_INVALID_OPERATION, so the capture thread has to end on
        // its own.
        microphone(ByteArray(0), afterwards = AudioRecord.ERROR_INVALID_OPERATION)

        module.start(RecordingPromise())
        waitFor { !captureThreadAlive() }

        val errors = host.eventsNamed("GardenAudioCaptureError")
        assertEquals(1, errors.size)
        assertEquals("audio_record_read", errors.single().getString("code"))
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.single().state)
    }
}
