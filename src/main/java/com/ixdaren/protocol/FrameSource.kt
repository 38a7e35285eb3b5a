package com.ixdaren.protocol

/** Karenin nasıl üretildiği. */
enum class FrameSource {
    /** Paketten normal decode edilmiş. */
    NORMAL,
    /** Sonraki paketteki FEC verisinden kurtarılmış. */
    FEC,
    /** Decoder'ın kayıp gizlemesiyle (PLC) üretilmiş. */
    PLC,
    /** Arabellek azaldığında önceki karenin tekrarı. */
    STRETCH,
}
