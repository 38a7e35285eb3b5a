/*
 * Robolectric shadow for AudioTrack that records what the app plays. Each short or byte write is
 * copied into the static played list as one frame, with bytes read as little-endian 16-bit
 * samples, and each volume call keeps the left channel's value. Both records are static and shared
 * by every track, so tests clear them before use.
 */
package com.ixdaren.app

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Catches the PCM frames (shorts or bytes) and the volume AudioEngine gives its AudioTrack (the framework shadow drops both). */
@Implements(AudioTrack::class)
class PcmTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        // Copies only the written range out of the buffer.
        played += audioData.copyOfRange(offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val pcm = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A 640-byte write becomes 320 samples; the full size is reported as written.
        played += ShortArray(sizeInBytes / 2).also { pcm.get(it) }
        return sizeInBytes
    }

    @Implementation
    protected fun native_setVolume(leftVolume: Float, rightVolume: Float) {
        volume = leftVolume
    }

    companion object {
        val played = CopyOnWriteArrayList<ShortArray>()
        @Volatile var volume = 1f
    }
}
