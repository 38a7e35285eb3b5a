/*
 * Implements one two-pole IIR filter section in transposed direct form II, with factory methods
 * that build normalized high-pass and low-pass coefficients from cutoff, sample rate and Q. Each
 * instance keeps its own two-value state between calls to process, so each signal needs its own
 * instance, and reset clears that state before an unrelated signal starts.
 */
package com.ixdaren.protocol

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Tek bir biquad bölümü (iki kutuplu IIR). */
internal class Biquad(
    private val b0: Double,
    private val b1: Double,
    private val b2: Double,
    private val a1: Double,
    private val a2: Double,
) {
    private var z1 = 0.0
    private var z2 = 0.0

    fun process(x: Double): Double {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    fun reset() { z1 = 0.0; z2 = 0.0 }

    companion object {
        fun highPass(fc: Double, fs: Double, q: Double): Biquad {
            val w0 = 2.0 * PI * fc / fs
            val alpha = sin(w0) / (2.0 * q)
            val cosW = cos(w0)
            // Every coefficient is divided by a0, so process can treat a0 as one and skip that
            // division.
            val a0 = 1.0 + alpha
            return Biquad(
                (1.0 + cosW) / 2.0 / a0,
                (-(1.0 + cosW)) / a0,
                (1.0 + cosW) / 2.0 / a0,
                (-2.0 * cosW) / a0,
                (1.0 - alpha) / a0,
            )
        }

        fun lowPass(fc: Double, fs: Double, q: Double): Biquad {
            val w0 = 2.0 * PI * fc / fs
            val alpha = sin(w0) / (2.0 * q)
            val cosW = cos(w0)
            val a0 = 1.0 + alpha
            return Biquad(
                (1.0 - cosW) / 2.0 / a0,
                (1.0 - cosW) / a0,
                (1.0 - cosW) / 2.0 / a0,
                (-2.0 * cosW) / a0,
                (1.0 - alpha) / a0,
            )
        }
    }
}
