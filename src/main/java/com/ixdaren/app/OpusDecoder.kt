/*
 * Wraps one native Opus decoder handle and decodes into a shared scratch buffer, returning a copy
 * trimmed to the native count so later calls cannot overwrite it. A non-positive count becomes an
 * empty array, or null from decodeFec. close frees the handle once and zeroes it, so repeated
 * calls do nothing.
 */
package com.ixdaren.app

/** Dekoder, paket kaybında Opus FEC (satır içi) kurtarmayı destekler. */
class OpusDecoder : AutoCloseable {
    private var handle = OpusCodec.nativeCreateDecoder()
    private val scratch = ShortArray(OpusCodec.FRAME_SAMPLES)

    init {
        require(handle != 0L) { "Opus cozucu olusturulamadi" }
    }

    fun decode(packet: ByteArray): ShortArray {
        val n = OpusCodec.nativeDecode(handle, packet, packet.size, scratch)
        return if (n > 0) scratch.copyOf(n) else ShortArray(0)
    }

    /** Kayıp çerçeveyi SONRAKİ paketin FEC verisinden kurtarır; kurtarılamazsa null. */
    fun decodeFec(nextPacket: ByteArray): ShortArray? {
        val n = OpusCodec.nativeDecodeFec(handle, nextPacket, nextPacket.size, scratch)
        return if (n > 0) scratch.copyOf(n) else null
    }

    fun plc(): ShortArray {
        val n = OpusCodec.nativePlc(handle, scratch)
        return if (n > 0) scratch.copyOf(n) else ShortArray(0)
    }

    override fun close() {
        if (handle != 0L) {
            OpusCodec.nativeDestroyDecoder(handle)
            handle = 0
        }
    }
}
