package com.ixdaren.protocol

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * VOX noise gate.
 *
 * Tracks an adaptive noise floor; opens when the level reaches
 * max(floor + openMarginDb, absolute floor) and nothing vetoes it. Closes
 * once the level stays below that threshold (or is vetoed) until the
 * hangover expires.
 */
class NoiseGate(
  private val fixedOpenDb: Double? = null,
  private val fixedCloseDb: Double? = null,
  private val hangoverMs: Int = NoiseGateConfig.HANGOVER_MS,
  private val frameMs: Int = 20,
  private val openMarginDb: Double = NoiseGateConfig.OPEN_MARGIN_DB,
  private val closeMarginDb: Double = NoiseGateConfig.CLOSE_MARGIN_DB,
) {
  private val bandFilter = SpeechBandFilter()
  private val envelope = EnvelopeTracker(NoiseGateConfig.MODULATION_WINDOW_FRAMES)
  private var floorDb = NoiseGateConfig.MIN_FLOOR_DB
  private var open = false
  private var hangoverFramesLeft = 0

  /**
   * Integer division: 300 ms at 20 ms frames gives 15 frames; hangoverMs below frameMs gives 0.
   */
  private val hangoverFrames: Int get() = hangoverMs / frameMs

  val isOpen: Boolean get() = open
  val noiseFloorDb: Double get() = floorDb

  /**
   * At the minimum floor of -75, floor + 10 equals the -65 absolute floor. A floor of -60 opens at
   * -50.
   */
  val openThresholdDb: Double
    get() = fixedOpenDb ?: max(floorDb + openMarginDb, NoiseGateConfig.ABSOLUTE_FLOOR_DB)

  val closeThresholdDb: Double
    get() = fixedCloseDb ?: (floorDb + closeMarginDb)

  /**
   * Process one frame of PCM16 samples. Returns true if the gate is open.
   */
  fun process(pcm: ShortArray): Boolean {
    val filteredDb = bandFilter.levelDb(pcm)
    val rawDb = levelDb(pcm)
    envelope.add(filteredDb)
    // The veto only blocks opening or refreshing the hangover. An open gate still counts down and
    // closes.
    val vetoOpen = isLowFrequencyDominated(rawDb, filteredDb) || envelope.isStationary
    return processLevel(filteredDb, vetoOpen)
  }

  fun modulationDb(): Double = envelope.stdDevDb()

  fun bandLevelDb(pcm: ShortArray): Double = bandFilter.levelDb(pcm)

  /**
   * Process a pre-computed level (for testing without real audio).
   */
  fun processLevel(levelDb: Double, vetoOpen: Boolean = false): Boolean {
    // A fixed open threshold freezes floor tracking, so noiseFloorDb stays where it was.
    if (fixedOpenDb == null) {
      // The floor drops straight to a quieter level but rises at most 0.08 dB per frame. Going
      // from -70 to -60 takes 125 frames, about 2.5 s.
      if (levelDb < floorDb) {
        // Descend quickly.
        floorDb = maxOf(levelDb, NoiseGateConfig.MIN_FLOOR_DB)
      } else {
        // Climb slowly.
        floorDb = minOf(
          levelDb,
          floorDb + NoiseGateConfig.FLOOR_RISE_PER_FRAME,
        )
      }
      if (floorDb < NoiseGateConfig.MIN_FLOOR_DB) {
        floorDb = NoiseGateConfig.MIN_FLOOR_DB
      }
    }

    val openAt = openThresholdDb

    if (!open) {
      if (levelDb >= openAt && !vetoOpen) {
        open = true
        hangoverFramesLeft = hangoverFrames
      }
    } else {
      if (levelDb >= openAt && !vetoOpen) {
        hangoverFramesLeft = hangoverFrames
      } else {
        // Every quiet or vetoed frame uses up hangover. With 15 frames, the 15th consecutive one
        // closes the gate.
        hangoverFramesLeft--
        if (hangoverFramesLeft <= 0) {
          open = false
        }
      }
    }

    return open
  }

  fun reset() {
    open = false
    hangoverFramesLeft = 0
    floorDb = NoiseGateConfig.MIN_FLOOR_DB
    bandFilter.reset()
    envelope.reset()
  }

  companion object {
    /** True when the raw level exceeds the speech-band level by more than the dominance margin. */
    fun isLowFrequencyDominated(rawDb: Double, bandDb: Double): Boolean {
      return rawDb - bandDb > NoiseGateConfig.LOW_FREQ_DOMINANCE_DB
    }
    /**
     * Compute RMS level in dBFS from PCM16 samples.
     */
    fun levelDb(pcm: ShortArray): Double {
      // Empty or near-silent frames read -100, which is below the -75 floor limit.
      if (pcm.isEmpty()) return -100.0
      var sumSquares = 0.0
      for (s in pcm) {
        val normalized = s / 32768.0
        sumSquares += normalized * normalized
      }
      val rms = sqrt(sumSquares / pcm.size)
      return if (rms > 1e-10) 20.0 * log10(rms) else -100.0
    }
  }
}
