package com.ixdaren.protocol

import kotlin.math.sqrt

/**
 * Kare seviyelerinin (dB) kayan bir penceredeki dağılımını izler.
 *
 * @param windowFrames pencere boyutu (kare sayısı).
 */
class EnvelopeTracker(private val windowFrames: Int) {
    private var count = 0

    private var next = 0
    /**
     * Ring buffer. windowFrames must be at least 1, because zero makes the modulo in add throw.
     */
    private val values = DoubleArray(windowFrames)

    /** Bir karenin seviyesini (dB) ekle. */
    fun add(levelDb: Double) {
        values[next] = levelDb
        next = (next + 1) % windowFrames
        if (count < windowFrames) count++
    }

    /** Pencere içindeki standart sapma (dB). Değer düşük = ses stabil. */
    fun stdDevDb(): Double {
        // Fewer than three samples give no meaningful spread, so zero is reported.
        if (count < 3) return 0.0   // pencerede yeterli veri yok
        var sum = 0.0
        for (i in 0 until count) sum += values[i]
        val mean = sum / count
        var acc = 0.0
        for (i in 0 until count) {
            val diff = values[i] - mean
            acc += diff * diff
        }
        // Population deviation. For example, levels -20, -20 and -26 give about 2.8 dB.
        return sqrt(acc / count)
    }

    /**
     * Needs a full window, so it stays false for the first windowFrames adds.
     */
    val isStationary: Boolean
        get() = count >= windowFrames && stdDevDb() < NoiseGateConfig.MODULATION_MIN_DB

    fun reset() {
        count = 0
        next = 0
    }
}
