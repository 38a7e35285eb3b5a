package com.ixdaren.protocol

/** Jitter arabelleği ayarları. */
object JitterConfig {
    /**
     * Converts sequence numbers and slot counts into milliseconds throughout the buffer.
     */
    const val FRAME_MS = 20                 // kare süresi (ms)
    const val MIN_TARGET_MS = 40.0          // en düşük hedef gecikme
    const val MAX_TARGET_MS = 120.0         // en yüksek hedef gecikme
    /**
     * Also sizes duplicate tracking, which is pruned above four windows.
     */
    const val ARRIVAL_WINDOW = 100          // varış sapması penceresi (paket sayısı)
    const val DRAIN_THRESHOLD_MS = 200      // bu tamponun üstünde fazla kareler atılır
}
