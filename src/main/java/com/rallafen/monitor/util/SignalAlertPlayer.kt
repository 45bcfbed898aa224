/*
 * Plays a generated two-tone alarm through a static AudioTrack while the alert schedule allows,
 * for at most ALERT_DURATION_MS. play() stops any earlier playback, then a coroutine builds the
 * track, installs it, takes exclusive transient focus, writes the whole waveform, starts it and
 * calls stop() once the audible time has passed. A generation counter guarded by the instance lock
 * lets stopLocked() invalidate a pending launch, so a track built for a superseded play() is
 * released rather than installed. onPlayingChanged gets true on the main dispatcher once sound
 * starts and false on each notifying stop.
 */
package com.rallafen.monitor.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.time.ZonedDateTime
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignalAlertPlayer(
    context: Context,
    private val onPlayingChanged: (Boolean) -> Unit
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * Only a permanent focus loss ends the alert; transient losses leave playback running.
     */
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stop()
        }.build()
    /**
     * Computed once, on first use inside the playback coroutine, so building the samples stays off
     * the caller's thread.
     */
    private val waveform by lazy(::createWaveform)
    private var playbackJob: Job? = null
    private var audioTrack: AudioTrack? = null

    // Bumped on every stop so a playback started earlier cannot install its track afterwards.
    private var generation = 0

    @Synchronized
    fun play() {
        // Capped so the delay never outlasts the waveform; when nothing is audible the player
        // stops and reports false instead of starting.
        val audibleMs = AlertSchedule
            .audibleMillisRemaining(ZonedDateTime.now())
            .coerceAtMost(ALERT_DURATION_MS)
        if (audibleMs <= 0L) {
            stopLocked(notify = true)
            return
        }
        // No notification here, since the new playback would otherwise report false just before
        // its own true.
        stopLocked(notify = false)
        val activeGeneration = generation
        playbackJob = scope.launch {
            val samples = waveform
            // The buffer holds every sample as 16-bit PCM, 661,500 samples or 1,323,000 bytes,
            // because static mode needs the whole clip written before play().
            val track = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(
                    AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
                ).setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            // Fails when a stop() or a newer play() bumped generation while the track was being
            // built; stopLocked() never saw this track, so it is released here.
            if (!installTrack(activeGeneration, track)) {
                track.release()
                return@launch
            }
            // Held until the track plays, so a stop() comes before focus is taken or after play().
            // After a stop() the track is released and focus abandoned, so nothing more is done.
            synchronized(this@SignalAlertPlayer) {
                if (activeGeneration != generation) return@launch
                val granted = audioManager.requestAudioFocus(focusRequest) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                if (!granted) {
                    stop()
                    return@launch
                }
                track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
                track.play()
            }
            // Called outside the lock, so the main-thread callback does not hold up a concurrent
            // stop().
            withContext(Dispatchers.Main.immediate) { onPlayingChanged(true) }
            delay(audibleMs)
            stop()
        }
    }

    @Synchronized
    fun stop() = stopLocked(notify = true)

    fun release() {
        stop()
        // Cancels the scope's SupervisorJob, so coroutines launched by later play() or stop()
        // calls are cancelled too.
        scope.coroutineContext[Job]?.cancel()
    }

    @Synchronized
    private fun installTrack(
        activeGeneration: Int,
        track: AudioTrack
    ): Boolean {
        if (activeGeneration != generation) return false
        audioTrack = track
        return true
    }

    private fun stopLocked(notify: Boolean) {
        // Incremented before cancelling, so any coroutine comparing its captured generation
        // afterwards gives up.
        generation += 1
        playbackJob?.cancel()
        playbackJob = null
        audioTrack?.let {
            // Each call is wrapped separately, so a failing pause or flush still lets release run.
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.release() }
        }
        audioTrack = null
        audioManager.abandonAudioFocusRequest(focusRequest)
        if (notify) scope.launch(Dispatchers.Main.immediate) { onPlayingChanged(false) }
    }

    private fun createWaveform(): ShortArray {
        // 15 s at 44,100 Hz gives 661,500 samples; tones switch every 19,845 samples (0.45 s),
        // with a 1,764-sample (40 ms) fade-in and a 2,646-sample (60 ms) fade-out.
        val total = SAMPLE_RATE * ALERT_DURATION_MS.toInt() / 1_000
        val toneSamples = SAMPLE_RATE * 45 / 100
        val fadeIn = SAMPLE_RATE / 25
        val fadeOut = SAMPLE_RATE * 6 / 100
        return ShortArray(total) { index ->
            val frequency = if ((index / toneSamples) % 2 == 0) 760.0 else 1_040.0
            val fade = when {
                index < fadeIn -> index / fadeIn.toDouble()
                index >= total - fadeOut -> (total - index) / fadeOut.toDouble()
                else -> 1.0
            }
            // Peak amplitude is 16% of full scale, about 5,242.
            val angle = 2.0 * Math.PI * frequency * index / SAMPLE_RATE
            (sin(angle) * fade * Short.MAX_VALUE * 0.16).toInt().toShort()
        }
    }

    companion object {
        const val ALERT_DURATION_MS = 15_000L
        private const val SAMPLE_RATE = 44_100
    }
}
