/*
 * Checks AudioPriority's arbitration among four sources and PcmMixer's summing. A recording
 * listener shows that decisions are reported only when they change, and the mixer is compared
 * against a tanh soft clip that the test computes itself.
 */
package com.ixdaren.protocol

import kotlin.math.tanh
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class AudioPriorityTest {
    @Test
    fun callOverNavigationOverIntercomAndTheListenerOnlyOnChange() {
        val priority = AudioPriority()
        val decisions = ArrayList<AudioDecision>()
        priority.onDecisionChanged = { decisions += it }
        priority.activate(AudioSource.MUSIC)
        priority.activate(AudioSource.INTERCOM)
        priority.activate(AudioSource.NAVIGATION)
        priority.activate(AudioSource.CALL)
        priority.activate(AudioSource.CALL)
        // Five activations record only three decisions. Across them, music goes from ducked to
        // silenced, and intercom volume falls from 1 to 0.2 to 0.
        assertEquals(listOf(MusicState.DUCKED, MusicState.DUCKED, MusicState.SILENCED), decisions.map { it.music })
        assertEquals(listOf(1f, 0.2f, 0f), decisions.map { it.intercomVolume })
        assertFalse(priority.getDecision().micAllowed)
        priority.deactivate(AudioSource.CALL)
        // Dropping CALL falls back to the navigation decision, and reset then adds the fifth and
        // last decision.
        assertEquals("navigasyon anonsu", decisions.last().reason)
        priority.reset()
        assertEquals("bos", decisions.last().reason)
        assertEquals(5, decisions.size)
    }

    @Test
    fun mixerSoftClipsTheSumToTheShortestFrame() {
        val a = shortArrayOf(16384, -16384, 100, 5)
        val b = shortArrayOf(16384, 16384, 100)
        // Example: 16384 + 16384 = 32768 gives tanh(1) * 32767, about 24955. The fourth sample of
        // a has no partner, so the output is three samples long.
        val expected = ShortArray(3) { i -> (tanh((a[i] + b[i]) / 32768.0) * 32767).toInt().toShort() }
        assertArrayEquals(expected, PcmMixer.mix(listOf(a, b)))
        assertSame(a, PcmMixer.mix(listOf(a)))
    }
}
