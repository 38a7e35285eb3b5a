package com.ixdaren.protocol

/**
 * Jitter buffer health readout.
 */
data class JitterStats(
  /** Target delay in milliseconds. */
  var targetDelayMs: Double = JitterConfig.MIN_TARGET_MS,
  /** Frames currently buffered. */
  var bufferedFrames: Int = 0,
  /** Total frames emitted. */
  var framesEmitted: Int = 0,
  /** Frames emitted as NORMAL. */
  var framesNormal: Int = 0,
  /** Frames emitted as FEC-recovered. */
  var framesFec: Int = 0,
  /** Frames emitted as PLC-filled. */
  var framesPlc: Int = 0,
  /** Duplicate frames dropped. */
  var duplicatesDropped: Int = 0,
  /** Late frames dropped (past playhead). */
  var lateDropped: Int = 0,
  /** Times buildup triggered drain mode. */
  var drainEvents: Int = 0,
  /** Times underrun triggered stretch mode. */
  var stretchEvents: Int = 0,
  /** Underruns that couldn't even stretch — hard silence. */
  var silentGaps: Int = 0,
)
