/*
 * Wraps one native Opus encoder built with the shared bitrate and loss settings. encode accepts
 * exactly 320 samples, compresses them into a 1500-byte scratch buffer and returns a copy of the
 * reported length. A non-positive length throws.
 */
package com.ixdaren.app

class OpusEncoder : AutoCloseable {
    private var handle = OpusCodec.nativeCreateEncoder(OpusCodec.BITRATE, OpusCodec.EXPECTED_LOSS_PERCENT)
    private val scratch = ByteArray(1500)

    init {
        require(handle != 0L) { "Opus kodlayici olusturulamadi" }
    }

    /** [pcm]: 320 örnek (20 ms, 16 kHz mono). Sıkıştırılmış çerçeveyi döndürür. */
    fun encode(pcm: ShortArray): ByteArray {
        require(pcm.size == OpusCodec.FRAME_SAMPLES) { "cerceve ${OpusCodec.FRAME_SAMPLES} ornek olmali, gelen ${pcm.size}" }
        val len = OpusCodec.nativeEncode(handle, pcm, scratch)
        require(len > 0) { "Opus kodlama hatasi: $len" }
        return scratch.copyOf(len)
    }

    override fun close() {
        if (handle != 0L) {
            OpusCodec.nativeDestroyEncoder(handle)
            handle = 0
        }
    }
}
