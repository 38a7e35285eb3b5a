/*
 * Checks the JNI Opus bridge on 12 packets of a steady 700 Hz tone, 320 samples (20 ms) each,
 * encoded once per test instance. One test round-trips the packets. The other skips packet 8 and
 * recovers it from packet 9, then checks that normal decoding and concealment each still give a
 * full frame.
 */
package com.ixdaren.app

import com.ixdaren.protocol.NoiseGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JNI bridge over libopus, as OpusEncoder and OpusDecoder use it. */
@RunWith(RobolectricTestRunner::class)
class OpusCodecTest {
    private val voice = Voice(700.0, syllables = false)
    private val packets = OpusEncoder().use { encoder -> List(12) { encoder.encode(voice(320)) } }

    @Test
    fun encodesAndDecodesTwentyMillisecondFrames() {
        assertTrue(OpusCodec.isAvailable())
        // Each packet is smaller than the 640 bytes the raw 320-sample frame would take.
        assertTrue(packets.all { it.size in 1 until 640 })
        OpusDecoder().use { decoder ->
            val frames = packets.map(decoder::decode)
            assertTrue(frames.all { it.size == 320 })
            assertTrue(share(frames.last(), 700.0) > 0.5)
        }
    }

    @Test
    fun recoversALostFrameFromTheNextPacketAndConcealsWithout() {
        OpusDecoder().use { decoder ->
            packets.take(8).forEach { decoder.decode(it) }
            // Packet 8 is never decoded; decodeFec rebuilds it from data carried in packet 9.
            val recovered = decoder.decodeFec(packets[9])!!
            assertEquals(320, recovered.size)
            assertTrue(NoiseGate.levelDb(recovered) > -40 && share(recovered, 700.0) > 0.3)
            assertEquals(320, decoder.decode(packets[9]).size)
            assertEquals(320, decoder.plc().size)
        }
    }
}
