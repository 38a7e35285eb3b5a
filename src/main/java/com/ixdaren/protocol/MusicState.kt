package com.ixdaren.protocol

/**
 * Music ducking state.
 */
enum class MusicState {
  /** Music at configured volume. */
  NORMAL,
  /** Music ducked because remote voice is active. */
  DUCKED,
  /** Music silenced because local mic is open (hands-free). */
  SILENCED,
}
