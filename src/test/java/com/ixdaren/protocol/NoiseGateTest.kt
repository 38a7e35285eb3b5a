/*
 * Exercises NoiseGate on raw dB levels and on 20 ms frames of 320 samples at 16 kHz. It covers
 * opening over the noise floor, the hangover before closing, ignoring low-frequency rumble, and
 * closing on a steady tone while paused speech stays open.
 */
package com.ixdaren.protocol

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoiseGateTest {
    private val gate = NoiseGate()
    private var t = 0

    /**
     * t keeps counting across calls, so each frame continues the sine without a phase jump.
     */
    private fun tone(hz: Double, amplitude: Double) = ShortArray(320) { (amplitude * sin(2 * PI * hz * t++ / 16000)).toInt().toShort() }

    @Test
    fun opensOverTheFloorAndClosesAfterTheHangover() {
        repeat(10) { assertFalse(gate.processLevel(-80.0)) }
        // After quiet frames at -80 dB, a level 13 dB higher still leaves the gate closed.
        assertFalse(gate.processLevel(-67.0))
        assertTrue(gate.processLevel(-30.0))
        // The gate stays open through 14 quiet frames after speech and closes on the 15th.
        repeat(14) { assertTrue(gate.processLevel(-80.0)) }
        assertFalse(gate.processLevel(-80.0))
    }

    @Test
    fun lowFrequencyRumbleDoesNotOpen() {
        repeat(10) { assertFalse(gate.process(tone(60.0, 12000.0))) }
        assertTrue(gate.process(tone(1000.0, 12000.0)))
    }

    @Test
    fun aSteadyToneClosesOnceStationaryWhileSpeechStaysOpen() {
        repeat(60) { gate.process(tone(1000.0, 8000.0)) }
        assertFalse(gate.isOpen)
        val speech = NoiseGate()
        val open = (0 until 60).map { speech.process(tone(1000.0, if (it % 15 < 10) 8000.0 else 0.0)) }
        assertTrue(open.drop(1).all { it })
    }
}
