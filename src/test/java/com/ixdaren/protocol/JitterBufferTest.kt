/*
 * Drives JitterBuffer with a fake decoder whose output shows where each frame came from, so every
 * pop is checked as a (FrameSource, first sample) pair. The cases are reordering, duplicate and
 * late drops, FEC and PLC recovery, stretching when empty, resuming after a pause, and draining an
 * overfull buffer.
 */
package com.ixdaren.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JitterBufferTest {
    /** Each frame holds its payload's first byte; FEC gives that byte less one; PLC gives -1. */
    private val decoder = object : FrameDecoder {
        override fun decode(payload: ByteArray) = ShortArray(4) { payload[0].toShort() }
        override fun decodeFec(nextPayload: ByteArray) = ShortArray(4) { (nextPayload[0] - 1).toShort() }
        override fun plc() = ShortArray(4) { -1 }
    }
    private val buffer = JitterBuffer(decoder)

    /**
     * Sequence n carries byte n and arrives at n * 20 ms, one frame per 20 ms.
     */
    private fun push(seq: Int, fec: Boolean = false) = buffer.push(seq, byteArrayOf(seq.toByte()), fec, seq * 20.0)

    private fun pop(): Pair<FrameSource, Int> = buffer.pop()!!.let { it.source to it.pcm[0].toInt() }

    @Test
    fun reordersAndDropsDuplicatesAndLatePackets() {
        push(10)
        // A single buffered frame is held back. Once 11 and 12 arrive, 10 comes out first.
        assertNull(buffer.pop())
        push(12)
        push(11)
        push(11)
        assertEquals(FrameSource.NORMAL to 10, pop())
        // Frame 9 arrives after 10 was played and counts as late. The second push of 11 counted as
        // the duplicate.
        push(9)
        assertEquals(FrameSource.NORMAL to 11, pop())
        assertEquals(FrameSource.NORMAL to 12, pop())
        assertEquals(1, buffer.stats.duplicatesDropped)
        assertEquals(1, buffer.stats.lateDropped)
    }

    @Test
    fun aLostFrameComesFromFecThenPlcAndAnEmptyBufferStretches() {
        listOf(1, 4, 6, 7).forEach { push(it) }
        push(3, fec = true)
        assertEquals(FrameSource.NORMAL to 1, pop())
        // Frame 2 is missing, but 3 was pushed with FEC, so decodeFec rebuilds it from 3's payload
        // as 3 - 1 = 2. Frame 5 has no FEC-marked successor and falls to PLC.
        assertEquals(FrameSource.FEC to 2, pop())
        assertEquals(FrameSource.NORMAL to 3, pop())
        assertEquals(FrameSource.NORMAL to 4, pop())
        assertEquals(FrameSource.PLC to -1, pop())
        assertEquals(FrameSource.NORMAL to 6, pop())
        assertEquals(FrameSource.NORMAL to 7, pop())
        // 40 ms target: two stretches of the last frame, then concealment.
        assertEquals(FrameSource.STRETCH to 7, pop())
        assertEquals(FrameSource.STRETCH to 7, pop())
        assertEquals(FrameSource.PLC to -1, pop())
    }

    @Test
    fun aSpeakerWhoPausesIsHeardFromHisNextFrame() {
        (0 until 3).forEach { push(it) }
        repeat(3) { pop() }
        repeat(30) { buffer.pop() }
        // After thirty empty pops, frame 3 is returned at once, without the hold-back the very
        // first frame got.
        push(3)
        assertEquals(FrameSource.NORMAL to 3, pop())
    }

    @Test
    fun drainsWhatIsBufferedPastTwoHundredMilliseconds() {
        (0 until 10).forEach { push(it) }
        assertEquals(0, buffer.drainExcessFrames())
        (10 until 15).forEach { push(it) }
        // Fifteen frames are 300 ms, and draining to 40 ms removes (300 - 40) / 20 = 13 of them.
        // Ten frames, 200 ms, drained none.
        assertEquals((300 - 40) / 20, buffer.drainExcessFrames())
    }
}
