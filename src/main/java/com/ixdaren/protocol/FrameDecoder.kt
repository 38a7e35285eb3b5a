package com.ixdaren.protocol

/** Tek bir ses akışı için durumlu (stateful) kare decode edici. */
interface FrameDecoder {
    /** Paketten tam bir kare decode et. */
    fun decode(payload: ByteArray): ShortArray

    /**
     * Kayıp kareyi, sonraki paketin (N+1) taşıdığı FEC verisinden kurtarmayı dene.
     * Kurtarılamazsa null ya da boş dönebilir.
     */
    fun decodeFec(nextPayload: ByteArray): ShortArray?

    /** Kayıp kare için gizleme (PLC) karesi üret; boş dizi sessiz boşluk sayılır. */
    fun plc(): ShortArray
}
