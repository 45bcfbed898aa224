/*
 * Stand-in for the phone's audio device. Robolectric's ShadowAudioTrack takes byte and ByteBuffer
 * writes but not the ShortArray write that SignalAlertPlayer makes to its MODE_STATIC track, which
 * then stays uninitialised; this shadow takes that write whole, so the track plays. Registered with
 * shadows= in src/test/resources/robolectric.properties.
 */
package com.rallafen.monitor.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioDeviceShadow : ShadowAudioTrack() {
    /**
     * Returns size without copying any samples, where a real AudioTrack passes them to the device.
     */
    @Implementation
    fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
