package com.ixdaren.protocol

/**
 * Chooses when capture transmits: voice-gated with hangover, or held control.
 */
enum class MicMode {
  /** Gated capture — open only when voice is detected (with hangover). */
  HANDS_FREE,
  /** Instant transmit while the PTT control is held. */
  PUSH_TO_TALK,
}
