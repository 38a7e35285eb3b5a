package com.ixdaren.protocol

/**
 * Noise gate configuration. Levels are in dBFS.
 */
object NoiseGateConfig {
  /** Open when level exceeds max(floor + margin, absolute floor). */
  const val OPEN_MARGIN_DB = 10.0

  /** Lowest open threshold, whatever the tracked floor. */
  const val ABSOLUTE_FLOOR_DB = -65.0

  /** Close threshold sits this far above the floor. */
  const val CLOSE_MARGIN_DB = 5.0

  /** Hangover — how long the gate stays open after the level drops. */
  const val HANGOVER_MS = 300

  /** Floor descent, in dB per frame. */
  const val FLOOR_FALL_PER_FRAME = 1.5

  /** Floor ascent, in dB per frame. */
  const val FLOOR_RISE_PER_FRAME = 0.08

  /** The noise floor never goes below this. */
  const val MIN_FLOOR_DB = -75.0

  /**
   * Dominance veto: a signal whose raw level exceeds its speech-band level
   * by more than this does not open the gate.
   */
  const val LOW_FREQ_DOMINANCE_DB = 6.0

  /** How many recent frames the envelope tracker considers (25 × 20 ms). */
  const val MODULATION_WINDOW_FRAMES = 25

  /**
   * Stationarity threshold: the std-dev of the level across the window must
   * reach this for the gate to open.
   */
  const val MODULATION_MIN_DB = 3.0
}
