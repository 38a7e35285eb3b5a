package com.ixdaren.protocol

import kotlin.math.tanh

/**
 * Sums multiple decoded PCM16 frames into one output frame. Soft-clips
 * with tanh so stacking several loud talkers never hard-clips harshly.
 */
object PcmMixer {

  /**
   * Mix a list of PCM16 frames; the output has the length of the shortest.
   */
  fun mix(frames: List<ShortArray>): ShortArray {
    if (frames.isEmpty()) return ShortArray(0)
    // A single frame is returned as the same array, without tanh limiting.
    if (frames.size == 1) return frames[0]

    // Samples past the shortest frame's length are dropped.
    val length = frames.minOf { it.size }
    val out = ShortArray(length)

    for (i in 0 until length) {
      var sample = 0.0
      for (f in frames) {
        sample += f[i] / 32768.0
      }
      // Soft-clip with tanh.
      out[i] = limit(sample)
    }
    return out
  }

  private fun limit(sample: Double): Short {
    // Even modest sums are compressed: 0.5 maps to about 0.46.
    val soft = tanh(sample)
    return (soft * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
  }
}
