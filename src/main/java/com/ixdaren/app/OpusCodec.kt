/*
 * Holds the shared Opus settings and native entry points that OpusEncoder and OpusDecoder use.
 * Each create call returns a handle that later calls take and that must be freed with the matching
 * destroy.
 */
package com.ixdaren.app

/** Opus JNI köprüsü (libixdaren_opus.so). 16 kHz mono, satır içi FEC. */
object OpusCodec {
    const val SAMPLE_RATE = 16_000
    /**
     * At 16,000 Hz, 20 ms gives 16,000 × 0.020 = 320 samples.
     */
    const val FRAME_SAMPLES = 320 // 20 ms mono
    const val BITRATE = 16_000
    const val EXPECTED_LOSS_PERCENT = 10

    @Volatile
    private var available: Boolean = runCatching { System.loadLibrary("ixdaren_opus") }.isSuccess

    fun isAvailable(): Boolean = available

    external fun nativeCreateEncoder(bitrate: Int, expectedLossPercent: Int): Long
    external fun nativeDestroyEncoder(handle: Long)
    external fun nativeEncode(handle: Long, pcm: ShortArray, out: ByteArray): Int

    external fun nativeCreateDecoder(): Long
    external fun nativeDestroyDecoder(handle: Long)
    external fun nativeDecode(handle: Long, packet: ByteArray, packetLen: Int, out: ShortArray): Int
    external fun nativeDecodeFec(handle: Long, nextPacket: ByteArray, packetLen: Int, out: ShortArray): Int
    external fun nativePlc(handle: Long, out: ShortArray): Int
}
