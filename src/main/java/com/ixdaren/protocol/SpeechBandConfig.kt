package com.ixdaren.protocol

/**
 * Corner frequencies and Q of the speech-band filter.
 */
object SpeechBandConfig {
  const val HIGH_PASS_HZ = 300.0
  const val LOW_PASS_HZ = 3400.0
  /**
   * Q of 1/sqrt(2) gives a maximally flat passband with no corner peak.
   */
  const val Q: Double = 0.7071067811865476 // 1 / sqrt(2) — Butterworth
}
