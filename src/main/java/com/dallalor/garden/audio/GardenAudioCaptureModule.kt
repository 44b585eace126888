/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and streams it to JavaScript as base64
 * events, in 640-byte chunks of 20 ms each. start checks the permission and builds an AudioRecord,
 * preferring the unprocessed source. It then switches off any available gain control, echo
 * cancellation and noise suppression, and launches a dedicated thread that runs the read loop. The
 * JS call thread and the capture thread share state through a lock, an atomic flag and volatile
 * fields. stop clears the flag and stops the recorder, while the capture thread itself releases
 * the recorder and the effects. Read failures go out as a separate error event.
 */
package com.dallalor.garden.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean

class GardenAudioCaptureModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Serializes start against the capture thread's final clearing of audioRecord and
     * captureThread, so a new session's fields are not overwritten by an old session's cleanup.
     */
    private val stateLock = Any()
    /**
     * Checked on every iteration of the read loop; clearing it is how both stop and a read failure
     * end a session.
     */
    private val capturing = AtomicBoolean(false)

    @Volatile
    private var audioRecord: AudioRecord? = null

    @Volatile
    private var captureThread: Thread? = null

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by React Native's event emitter contract.
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Required by React Native's event emitter contract.
    }

    @ReactMethod
    fun start(promise: Promise) {
        // The permission is checked before any state is touched, so a denial leaves no recorder or
        // thread behind.
        val permitted = reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        if (permitted != PackageManager.PERMISSION_GRANTED) {
            promise.reject("microphone_permission_denied", "Microphone permission is required")
            return
        }

        synchronized(stateLock) {
            // Calling start during an active session resolves as success without creating a second
            // recorder.
            if (capturing.get()) {
                promise.resolve(null)
                return
            }

            val minBufferSize =
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
            if (minBufferSize <= 0) {
                promise.reject("audio_record_buffer", "AudioRecord did not provide a valid buffer size")
                return
            }

            // The recorder buffer is at least four analysis frames (4 × 640 = 2560 bytes, about 80
            // ms). For example, if the platform minimum is 1280, then 2560 is used.
            val record = createRecorder(maxOf(minBufferSize, PCM_BYTES_PER_ANALYSIS_FRAME * 4))
            if (record == null) {
                promise.reject("audio_record_init", "Unable to initialize a 16 kHz mono AudioRecord")
                return
            }

            // The effects are attached to the session before recording starts, and every failure
            // path below must release them along with the record.
            val effects: List<AudioEffect> = disableSignalProcessing(record.audioSessionId)

            try {
                record.startRecording()
            } catch (error: Throwable) {
                effects.forEach { effect -> releaseEffect(effect) }
                record.release()
                promise.reject("audio_record_start", error.message, error)
                return
            }

            // startRecording can return without throwing yet leave the recorder idle, so the state
            // is checked explicitly.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                effects.forEach { effect -> releaseEffect(effect) }
                record.release()
                promise.reject("audio_record_start", "AudioRecord did not enter recording state")
                return
            }

            // The session is published only once recording is confirmed. audioRecord is set before
            // the thread starts because the loop exits at once if audioRecord is not its own
            // recorder.
            capturing.set(true)
            audioRecord = record
            captureThread =
                Thread({ captureLoop(record, effects) }, "GardenAudioCapture").also { thread ->
                    thread.start()
                }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        stopInternal()
        promise.resolve(null)
    }

    override fun invalidate() {
        stopInternal()
        super.invalidate()
    }

    private fun createRecorder(bufferSize: Int): AudioRecord? {
        // UNPROCESSED is tried first. If construction throws or the instance is not initialized,
        // the plain MIC source is tried. Any uninitialized instance is released before the next
        // attempt.
        val candidateSources = intArrayOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.MIC)
        for (audioSource in candidateSources) {
            var record: AudioRecord? = null
            try {
                record =
                    AudioRecord(
                        audioSource,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                    )
            } catch (_: Throwable) {
                record = null
            }
            if (record != null && record.state == AudioRecord.STATE_INITIALIZED) {
                return record
            }
            record?.release()
        }
        return null
    }

    /**
     * listOfNotNull drops effects that are unavailable or could not be created or disabled. The
     * returned list is exactly what the capture loop releases at the end.
     */
    private fun disableSignalProcessing(audioSessionId: Int): List<AudioEffect> =
        listOfNotNull(
            createDisabledEffect(AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(audioSessionId)
            },
            createDisabledEffect(AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(audioSessionId)
            },
            createDisabledEffect(NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(audioSessionId)
            },
        )

    private fun createDisabledEffect(
        available: Boolean,
        factory: () -> AudioEffect?,
    ): AudioEffect? {
        if (!available) return null
        val effect =
            try {
                factory()
            } catch (_: Throwable) {
                null
            } ?: return null

        // An effect that cannot be switched off is released and dropped rather than left active on
        // the session.
        return try {
            effect.setEnabled(false)
            effect
        } catch (_: Throwable) {
            releaseEffect(effect)
            null
        }
    }

    private fun captureLoop(
        recorder: AudioRecord,
        effects: List<AudioEffect>,
    ) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val buffer = ByteArray(PCM_BYTES_PER_ANALYSIS_FRAME)

        try {
            while (capturing.get() && audioRecord === recorder) {
                // A blocking read waits for a full 640-byte frame. A negative result is an error
                // code, and 0 is simply skipped.
                when (val bytesRead = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)) {
                    in 1..buffer.size -> emitPcm(buffer, bytesRead)
                    0 -> Unit
                    else -> {
                        // Reported only while still capturing, so a read that returns after stop
                        // has cleared the flag raises no error event.
                        if (capturing.get()) {
                            emitError("audio_record_read", "AudioRecord read failed with code $bytesRead")
                            capturing.set(false)
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            if (capturing.getAndSet(false)) {
                emitError("audio_record_read", error.message ?: "AudioRecord read failed")
            }
        } finally {
            // Fields are cleared only if they still point at this session, so a session started
            // meanwhile is not disturbed.
            synchronized(stateLock) {
                if (audioRecord === recorder) audioRecord = null
                if (captureThread === Thread.currentThread()) captureThread = null
            }
            try {
                recorder.release()
            } catch (_: Throwable) {
                // Release is best-effort cleanup.
            }
            effects.forEach { effect -> releaseEffect(effect) }
        }
    }

    private fun releaseEffect(effect: AudioEffect) {
        try {
            effect.release()
        } catch (_: Throwable) {
            // Best-effort cleanup.
        }
    }

    /**
     * Runs without stateLock and never releases the recorder. It stops recording so the blocking
     * read returns, then waits up to 1 s for the loop to finish its own cleanup.
     */
    private fun stopInternal() {
        capturing.set(false)
        val recorder = audioRecord
        val thread = captureThread
        if (recorder != null) {
            try {
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop()
                }
            } catch (_: Throwable) {
                // The capture loop owns the final release after AudioRecord.read unblocks.
            }
        }

        // The capture thread is never joined from itself, since it would only wait on its own
        // completion.
        if (thread != null && thread !== Thread.currentThread()) {
            try {
                thread.join(1_000)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun emitPcm(
        bytes: ByteArray,
        byteCount: Int,
    ) {
        // PCM frames are dropped silently when no React instance is active to receive them.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        val payload =
            Arguments.createMap().apply {
                // Only the first byteCount bytes are encoded, because the buffer is reused across
                // reads.
                putString("base64", Base64.encodeToString(bytes, 0, byteCount, Base64.NO_WRAP))
                putInt("sampleRate", SAMPLE_RATE)
                putInt("channels", 1)
                putInt("bitsPerSample", 16)
            }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(PCM_EVENT, payload)
    }

    private fun emitError(
        code: String,
        message: String,
    ) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        val payload =
            Arguments.createMap().apply {
                putString("code", code)
                putString("message", message)
            }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(ERROR_EVENT, payload)
    }

    companion object {
        private const val MODULE_NAME = "GardenAudioCapture"
        private const val PCM_EVENT = "GardenAudioCapturePcm"
        private const val ERROR_EVENT = "GardenAudioCaptureError"
        private const val SAMPLE_RATE = 16_000
        /**
         * 16000 / 50 gives 320 samples per 20 ms frame, and at 2 bytes per sample that makes 640
         * bytes.
         */
        private const val PCM_BYTES_PER_ANALYSIS_FRAME = SAMPLE_RATE / 50 * 2
    }
}
