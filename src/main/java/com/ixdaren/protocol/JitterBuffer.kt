package com.ixdaren.protocol

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Uyarlamalı jitter arabelleği; tek bir akışı besler.
 *
 * - [push] gelen paketleri sıra numarasına göre saklar; tekrar eden ve geç gelenleri atar.
 * - Hedef gecikme, varış sapmalarının standart sapmasına göre ayarlanır.
 * - [pop] sıradaki kareyi döndürür; eksikse FEC veya PLC ile gizler, arabellek azaldığında son kareyi uzatır.
 */
class JitterBuffer(private val decoder: FrameDecoder) {

    /**
     * hasFec means this packet carries recovery data for the previous sequence number.
     */
    private class Slot(val payload: ByteArray, val hasFec: Boolean)

    // ── Veri yapıları ───────────────────────────────────────
    private val slots = HashMap<Int, Slot>()    // sıra no -> paket
    /**
     * Keeps accepted numbers, so a repeat is dropped even after its slot was popped.
     */
    private val seen = HashSet<Int>()           // duplicate tespiti için

    /**
     * Each offset is arrival time minus the time expected from the first packet at FRAME_MS
     * spacing.
     */
    private val arrivalOffsets = ArrayDeque<Double>()
    private var baseSeq: Int? = null
    private var baseMs = 0.0

    private var targetMs = JitterConfig.MIN_TARGET_MS
    val targetDelayMs: Double get() = targetMs

    /**
     * Null until the first accepted packet, which fixes where playback starts.
     */
    private var nextSeq: Int? = null
    private var consecutiveStretches = 0
    private var lastPcm = ShortArray(0)             // uzatma kaynağı: son üretilen kare

    // ── Canlı istatistik; istekte kopyası döner ─────

    private val liveStats = JitterStats()
    val stats: JitterStats
        get() = synchronized(lock) { liveStats.copy(targetDelayMs = targetMs, bufferedFrames = slots.size) }

    /** Bir paket ekler; [hasFec] paketin önceki kare için FEC taşıdığını bildirir. */
    fun push(seq: Int, payload: ByteArray, hasFec: Boolean, nowMs: Double): Unit = synchronized(lock) {
        // The duplicate check comes first, so repeats are neither counted as late nor fed into the
        // delay estimate.
        if (seq in seen) {
            liveStats.duplicatesDropped++
            return
        }
        // Runs before the late check, so late packets still widen the target.
        updateTarget(seq, nowMs)
        val next = nextSeq
        if (next != null && seq < next) {
            liveStats.lateDropped++     // fazla eski
            return
        }
        seen.add(seq); slots[seq] = Slot(payload, hasFec)
        // Playback starts at the first accepted packet. A lower number arriving afterwards is
        // dropped as late.
        if (nextSeq == null) nextSeq = seq
    }

    /** Varış sapmalarına göre hedef gecikmeyi günceller. */
    private fun updateTarget(seq: Int, nowMs: Double) {
        if (baseSeq == null) { baseSeq = seq; baseMs = nowMs }
        // For example, base seq 10 at 1000 ms means seq 13 is expected at 1060 ms.
        val expectedMs = baseMs + (seq - baseSeq!!).toDouble() * JitterConfig.FRAME_MS
        arrivalOffsets.addLast(nowMs - expectedMs)
        if (arrivalOffsets.size > JitterConfig.ARRIVAL_WINDOW) arrivalOffsets.removeFirst()
        if (arrivalOffsets.size >= 2) {
            val mean = arrivalOffsets.sum() / arrivalOffsets.size
            val variance = arrivalOffsets.sumOf { (it - mean) * (it - mean) } / arrivalOffsets.size
            // The target is twice the offset deviation, clamped to 40–120 ms. With a single sample
            // the previous target stays.
            targetMs = clamp(sqrt(variance) * 2, JitterConfig.MIN_TARGET_MS, JitterConfig.MAX_TARGET_MS)
        }
    }

    /** Hedef gecikme kadar kare birikti mi? */
    private val primed get() = slots.size * JitterConfig.FRAME_MS >= targetMs

    /**
     * Sıradaki kareyi döndürür; eksikse FEC/PLC ile gizler ya da son kareyi uzatır.
     * İlk kareden önce arabellek dolmadıysa null döner.
     */
    fun pop(): DecodedFrame? = synchronized(lock) {
        val currentSeq = nextSeq ?: return null
        // Before the first frame, wait until the buffered audio covers the target delay.
        if (liveStats.framesEmitted == 0 && !primed) return null

        // Limits consecutive stretches to the target in frames. For example, a 50 ms target allows
        // 3.
        val maxStretches = ceil(targetMs / JitterConfig.FRAME_MS).toInt()
        val underrun = liveStats.framesEmitted > 0 &&
            slots.size * JitterConfig.FRAME_MS < targetMs / 2 &&
            consecutiveStretches < maxStretches &&
            lastPcm.isNotEmpty()

        // Repeats the last frame without advancing nextSeq, so the same number is played
        // afterwards.
        if (underrun) {
            consecutiveStretches++
            liveStats.stretchEvents++
            liveStats.framesEmitted++
            return DecodedFrame(currentSeq, lastPcm.copyOf(), FrameSource.STRETCH)
        }
        consecutiveStretches = 0

        val slot = slots.remove(currentSeq)
        val frame = if (slot != null) {
            liveStats.framesNormal++
            DecodedFrame(currentSeq, decoder.decode(slot.payload), FrameSource.NORMAL)
        } else conceal(currentSeq)

        // Advances after concealment only when a later packet is buffered, so a packet for this
        // number arriving later is dropped as late. With nothing buffered the speaker has paused,
        // and his next packet plays in order.
        if (slot != null || slots.isNotEmpty()) nextSeq = currentSeq + 1
        liveStats.framesEmitted++
        lastPcm = frame.pcm
        pruneSeen(currentSeq)
        return frame
    }

    /** Eksik kareyi önce sonraki paketin FEC verisinden, olmazsa PLC ile üretir. */
    private fun conceal(seq: Int): DecodedFrame {
        // FEC verisi sonraki pakette taşınır
        val next = slots[seq + 1]
        // The next packet stays buffered, because using its FEC does not consume it.
        if (next != null && next.hasFec) {
            val recovered = decoder.decodeFec(next.payload)
            if (recovered != null && recovered.isNotEmpty()) {
                liveStats.framesFec++
                return DecodedFrame(seq, recovered, FrameSource.FEC)
            }
        }
        val plc = decoder.plc()
        // An empty PLC frame is still emitted and counted as PLC, and also as a silent gap.
        if (plc.isEmpty()) liveStats.silentGaps++
        liveStats.framesPlc++
        return DecodedFrame(seq, plc, FrameSource.PLC)
    }

    /**
     * Arabellek eşiği aşarsa hedef gecikmeye inmek için atılabilecek kare sayısını döndürür;
     * aksi halde 0.
     */
    fun drainExcessFrames(): Int = synchronized(lock) {
        val bufferedMs = slots.size * JitterConfig.FRAME_MS
        // Only reports a count and removes nothing. For example, 240 ms buffered with a 60 ms
        // target gives 9.
        if (bufferedMs > JitterConfig.DRAIN_THRESHOLD_MS) {
            liveStats.drainEvents++
            floor((bufferedMs - targetMs) / JitterConfig.FRAME_MS).toInt()
        } else 0
    }

    private fun pruneSeen(currentSeq: Int) {
        // Pruning starts above 400 entries and keeps numbers at most 200 behind the current one.
        if (seen.size <= JitterConfig.ARRIVAL_WINDOW * 4) return
        val cutoff = currentSeq - JitterConfig.ARRIVAL_WINDOW * 2
        seen.removeAll { it < cutoff }
    }

    private fun clamp(value: Double, min: Double, max: Double) = min(max, max(min, value))

    private val lock = Any()
}
