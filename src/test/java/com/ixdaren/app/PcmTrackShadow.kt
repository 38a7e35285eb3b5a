package com.ixdaren.app

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Catches the PCM frames and the volume AudioEngine gives its AudioTrack (the framework shadow drops both). */
@Implements(AudioTrack::class)
class PcmTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        played += audioData.copyOfRange(offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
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
