package com.ixdaren.protocol

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Speech-band energy estimate: a 2nd-order high-pass cascaded into a
 * 2nd-order low-pass.
 */
class SpeechBandFilter(sampleRate: Double = 16000.0) {
  /**
   * sampleRate must match the PCM rate. Both corners are computed from it, and 3400 Hz needs a
   * rate above 6800.
   */
  private val highPass =
    Biquad.highPass(SpeechBandConfig.HIGH_PASS_HZ, sampleRate, SpeechBandConfig.Q)
  private val lowPass =
    Biquad.lowPass(SpeechBandConfig.LOW_PASS_HZ, sampleRate, SpeechBandConfig.Q)

  /** Filtered speech-band energy of one PCM16 frame in dBFS. */
  fun levelDb(pcm: ShortArray): Double {
    // An empty frame returns -100 without running any sample through the filters.
    if (pcm.isEmpty()) return -100.0
    var sumSquares = 0.0
    for (s in pcm) {
      val x = s / 32768.0
      // Each sample is high-passed first, then low-passed.
      val y = lowPass.process(highPass.process(x))
      sumSquares += y * y
    }
    val rms = sqrt(sumSquares / pcm.size)
    return if (rms > 1e-10) 20.0 * log10(rms) else -100.0
  }

  fun reset() {
    highPass.reset()
    lowPass.reset()
  }
}
