/*
 * Builds and parses fixed 18-byte big-endian packet headers, derives a 4-byte room tag from an
 * HMAC of the current minute, and derives session keys with HKDF-SHA256. Sealing first encodes the
 * header, then builds the nonce from riderId and seq, then encrypts with ChaCha20-Poly1305 using
 * the header bytes as AAD. openPacket reverses these steps and turns authentication failures into
 * ProtocolException. HELLO packets stay unencrypted and carry a public key, a session nonce and an
 * HMAC proof tied to the room tag, which verifyHello checks. The object has no mutable state; it
 * shares only its constant salt and info byte arrays.
 */
package com.ixdaren.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Ixdaren Protokol v1:
 *  - Başlık (18 B), oda etiketi (HMAC-SHA256[0:4] / unixMinute, ±1 pencere),
 *  - nonce = u32 riderId ‖ u32 seq ‖ u32 0,
 *  - HKDF-SHA256 sessionKey (sessionNonce verilirse binder'lıdır),
 *  - ChaCha20-Poly1305 (AAD = başlık),
 *  - HELLO el sıkışma (şifresiz, proof taşıyan).
 */
object Protocol {
    /**
     * encodeHeader writes this byte, and decodeHeader rejects any packet whose version byte
     * differs.
     */
    const val VERSION = 1
    const val MAGIC = 0x4B56          // "KV"
    /**
     * The fields add up as magic 2 + version 1 + type 1 + roomTag 4 + riderId 4 + seq 4 + flags 1
     * + reserved 1 = 18 bytes.
     */
    const val HEADER_SIZE = 18
    const val ROOM_TAG_SIZE = 4
    const val NONCE_SIZE = 12
    const val TAG_SIZE = 16
    /**
     * The size is pubkey 32 + session nonce 8 + HMAC-SHA256 proof 32 = 72, and parseHello demands
     * exactly this length.
     */
    const val HELLO_PAYLOAD_SIZE = 72

    /**
     * decodeHeader accepts any type byte; only HELLO is checked, in parseHello.
     */
    object PacketType {
        const val AUDIO = 0x01
        const val HELLO = 0x02
        const val BYE = 0x03
        const val PING = 0x04
        const val PONG = 0x05
        const val STATE = 0x06
    }

    /**
     * These bits fill the low five positions, and RESERVED_FLAG_MASK covers the other three, so
     * decodeHeader rejects any flags value above 0x1F (for example 0x20).
     */
    object Flags {
        const val PTT_START = 0x01
        const val PTT_END = 0x02
        const val FEC = 0x04
        const val DTX = 0x08
        const val MIXED = 0x10
    }

    /** Paket başlığı; riderId ve seq işaretsiz 32 bit. */
    data class Header(
        val type: Int,
        val roomTag: ByteArray,
        val riderId: UInt,
        val seq: UInt,
        val flags: Int,
    ) {
        /**
         * Compares roomTag by content, because the generated equals would compare arrays by
         * identity.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Header) return false
            return type == other.type &&
                roomTag.contentEquals(other.roomTag) &&
                riderId == other.riderId &&
                seq == other.seq &&
                flags == other.flags
        }

        /**
         * Uses the content hash of roomTag so that it stays consistent with the content-based
         * equals.
         */
        override fun hashCode(): Int {
            var result = type
            result = 31 * result + roomTag.contentHashCode()
            result = 31 * result + riderId.hashCode()
            result = 31 * result + seq.hashCode()
            result = 31 * result + flags
            return result
        }
    }

    /** Herkesin bildiği domain ayırıcıları (sır değil). */
    private val HKDF_SALT = "ixdaren/v1".toByteArray(Charsets.US_ASCII)
    private val HKDF_INFO_BASE = "audio".toByteArray(Charsets.US_ASCII)            // binder'sız
    /**
     * Appending the 8-byte nonce gives a 14-byte info that differs from the base info, so keys
     * with and without a binder from the same roomKey never coincide.
     */
    private val HKDF_INFO_SESSION_PREFIX = "audio/".toByteArray(Charsets.US_ASCII) // ‖ sessionNonce

    // ---------------------------------------------------------------- header

    fun encodeHeader(header: Header): ByteArray {
        // These range checks matter because toByte truncates silently: a type of 0x101 would
        // otherwise go out as 0x01.
        require(header.type in 0..0xFF) { "type bayta sığmıyor: ${header.type}" }
        require(header.roomTag.size == ROOM_TAG_SIZE) { "roomTag 4 bayt olmalı" }
        require(header.flags in 0..0xFF) { "flags bayta sığmıyor: ${header.flags}" }

        val out = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(MAGIC.toShort())
            put(VERSION.toByte())
            put(header.type.toByte())
            put(header.roomTag)
            // toInt keeps the bit pattern, so an id of 0xFFFFFFFFu is written as FF FF FF FF.
            putInt(header.riderId.toInt())
            putInt(header.seq.toInt())
            put(header.flags.toByte())
            put(0.toByte()) // reserved = 0
        }
        return out.array()
    }

    private const val RESERVED_FLAG_MASK = 0xE0 // en üst 3 flag biti v1'de kullanılmıyor

    @Throws(ProtocolException::class)
    fun decodeHeader(packet: ByteArray): Header {
        // Only the minimum length is checked here; any bytes after the header are left to the
        // caller.
        if (packet.size < HEADER_SIZE) throw ProtocolException("paket $HEADER_SIZE bayttan kısa")
        val buf = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        // Masking to 16 bits makes a negative short compare as an unsigned value against MAGIC.
        val magic = buf.short.toInt() and 0xFFFF
        if (magic != MAGIC) throw ProtocolException("magic tutmuyor")
        // Doğrulama sırası: versiyon → reserved → flags.
        val version = buf.get().toInt() and 0xFF
        if (version != VERSION) throw ProtocolException("sürüm uyumsuz")
        val type = buf.get().toInt() and 0xFF
        val roomTag = ByteArray(ROOM_TAG_SIZE)
        buf.get(roomTag)
        // toUInt turns the signed int that was read back into the unsigned value that encodeHeader
        // wrote.
        val riderId = buf.int.toUInt()
        val seq = buf.int.toUInt()
        val flags = buf.get().toInt() and 0xFF
        val reserved = buf.get().toInt() and 0xFF
        if (reserved != 0) throw ProtocolException("reserved sıfır değil")
        // Infix `and` binds tighter than `!=`, so this tests (flags and 0xE0) != 0.
        if (flags and RESERVED_FLAG_MASK != 0) throw ProtocolException("ayrılmış flag biti set")
        return Header(type, roomTag, riderId, seq, flags)
    }

    // ---------------------------------------------------------------- room tag

    /** unixtime / 60, aşağı yuvarlanır (FLOOR). */
    fun unixMinute(unixSeconds: Long): Long = Math.floorDiv(unixSeconds, 60)

    /**
     * The minute is written as an 8-byte big-endian long and used as the HMAC message; the tag is
     * the first 4 bytes of the digest. For example, 130 seconds gives minute 2, so the message is
     * seven zero bytes followed by 02.
     */
    fun roomTagForMinute(roomKey: ByteArray, minute: Long): ByteArray {
        val msg = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(minute).array()
        return hmacSha256(roomKey, msg).copyOf(ROOM_TAG_SIZE)
    }

    fun roomTagAt(roomKey: ByteArray, unixSeconds: Long): ByteArray =
        roomTagForMinute(roomKey, unixMinute(unixSeconds))

    /**
     * Gelen etiketi doğrular (m, m-1, m+1 penceresi). roomTag geçerli paket için
     * çapayı döndürür; değilse null. Karşılaştırma sabit zamanlıdır.
     */
    fun verifyRoomTag(roomKey: ByteArray, tag: ByteArray, unixSeconds: Long): Long? {
        // A tag of the wrong size is rejected before any HMAC is computed.
        if (tag.size != ROOM_TAG_SIZE) return null
        val m = unixMinute(unixSeconds)
        // The order is current minute, then the previous one, then the next, which allows one
        // minute of clock difference either way. For example, a tag made at 59 s (minute 0) and
        // checked at 61 s (minute 1) matches on m - 1 and returns 0.
        for (minute in longArrayOf(m, m - 1, m + 1)) {
            if (constantTimeEquals(roomTagForMinute(roomKey, minute), tag)) return minute
        }
        return null
    }

    // ---------------------------------------------------------------- crypto

    /** sessionNonce verilirse binder'lı; verilmezse temel info ("audio"). */
    @JvmOverloads
    fun deriveSessionKey(roomKey: ByteArray, sessionNonce: ByteArray? = null): ByteArray {
        val info = if (sessionNonce == null) {
            HKDF_INFO_BASE
        } else {
            require(sessionNonce.size == 8) { "oturum nonce'u 8 bayt olmalı" }
            HKDF_INFO_SESSION_PREFIX + sessionNonce
        }
        // The 32-byte output takes one HMAC-SHA256 block and matches the ChaCha20 key length.
        return hkdfSha256(ikm = roomKey, salt = HKDF_SALT, info = info, length = 32)
    }

    /** (riderId u32BE ‖ seq u32BE ‖ 0 u32BE). */
    fun deriveNonce(riderId: UInt, seq: UInt): ByteArray =
        ByteBuffer.allocate(NONCE_SIZE).order(ByteOrder.BIG_ENDIAN)
            .putInt(riderId.toInt()).putInt(seq.toInt()).putInt(0).array()

    /** Döner: ciphertext ‖ tag(16). AAD = headerBytes. */
    fun aeadSeal(sessionKey: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        // A new Cipher is created on each call, so no cipher state carries over between calls.
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "ChaCha20"), IvParameterSpec(nonce))
        cipher.updateAAD(aad)
        // The result is 16 bytes longer than the plaintext because the Poly1305 tag is appended.
        return cipher.doFinal(plaintext)
    }

    /** Doğrulama hataları ProtocolException'a dönüşür (AEADBadTagException vb. sızmasın). */
    @Throws(
        ProtocolException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    fun aeadOpen(sessionKey: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray {
        // A body shorter than the tag cannot hold one, so it fails here with ProtocolException
        // before the cipher is set up.
        if (sealed.size < TAG_SIZE) throw ProtocolException("şifreli gövde tag'den kısa")
        try {
            val cipher = Cipher.getInstance("ChaCha20-Poly1305")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sessionKey, "ChaCha20"), IvParameterSpec(nonce))
            cipher.updateAAD(aad)
            return cipher.doFinal(sealed)
        } catch (e: javax.crypto.AEADBadTagException) {
            // All three failures get the same message, so callers cannot tell which check failed.
            throw ProtocolException("AEAD doğrulaması tutmadı")
        } catch (e: javax.crypto.BadPaddingException) {
            throw ProtocolException("AEAD doğrulaması tutmadı")
        } catch (e: javax.crypto.IllegalBlockSizeException) {
            throw ProtocolException("AEAD doğrulaması tutmadı")
        }
    }

    /** Tam şifreli paket = başlık(18) ‖ ciphertext ‖ tag(16). */
    fun sealPacket(header: Header, sessionKey: ByteArray, payload: ByteArray): ByteArray {
        // The header bytes are encoded once and serve both as the packet prefix and as the AAD, so
        // any change to a header byte in transit makes openPacket fail.
        val headerBytes = encodeHeader(header)
        // The nonce depends only on riderId and seq, so under one sessionKey each (riderId, seq)
        // pair must be sealed only once.
        val nonce = deriveNonce(header.riderId, header.seq)
        return headerBytes + aeadSeal(sessionKey, nonce, aad = headerBytes, plaintext = payload)
    }

    data class OpenedPacket(val header: Header, val payload: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OpenedPacket) return false
            return header == other.header && payload.contentEquals(other.payload)
        }

        /**
         * Combines the header hash with the content hash of the payload, in line with equals.
         */
        override fun hashCode(): Int = header.hashCode() * 31 + payload.contentHashCode()
    }

    @Throws(
        ProtocolException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    fun openPacket(packet: ByteArray, sessionKey: ByteArray): OpenedPacket {
        val header = decodeHeader(packet)
        // The AAD is the 18 bytes as received, which are the same bytes sealPacket authenticated.
        val headerBytes = packet.copyOfRange(0, HEADER_SIZE)
        val nonce = deriveNonce(header.riderId, header.seq)
        // A packet that is only a header gives an empty body, which aeadOpen rejects as shorter
        // than the tag.
        val payload = aeadOpen(sessionKey, nonce, headerBytes, packet.copyOfRange(HEADER_SIZE, packet.size))
        return OpenedPacket(header, payload)
    }

    // ---------------------------------------------------------------- hello

    /** Şifresiz paket = header(18) ‖ payload. */
    fun buildPlainPacket(header: Header, payload: ByteArray): ByteArray =
        encodeHeader(header) + payload

    /** proof = HMAC-SHA256(roomKey, riderPubKey ‖ sessionNonce ‖ roomTag). */
    fun helloProof(roomKey: ByteArray, riderPubKey: ByteArray, sessionNonce: ByteArray, roomTag: ByteArray): ByteArray {
        // The fixed sizes make the 44-byte message unambiguous and match the offsets that
        // parseHello uses.
        require(riderPubKey.size == 32) { "pubkey 32 bayt olmalı" }
        require(sessionNonce.size == 8) { "oturum nonce'u 8 bayt olmalı" }
        require(roomTag.size == ROOM_TAG_SIZE) { "roomTag 4 bayt olmalı" }
        // The proof covers the room tag, and the tag depends on the minute, so a proof can only be
        // verified while its tag is inside the window checked by verifyRoomTag.
        return hmacSha256(roomKey, riderPubKey + sessionNonce + roomTag)
    }

    /** Hazır HELLO baytları. */
    @JvmOverloads
    fun buildHello(
        roomKey: ByteArray,
        roomTag: ByteArray,
        riderId: UInt,
        seq: UInt,
        riderPubKey: ByteArray,
        sessionNonce: ByteArray,
        flags: Int = 0,
    ): ByteArray {
        // The proof is computed from the same roomTag that goes into the header, which verifyHello
        // depends on.
        val proof = helloProof(roomKey, riderPubKey, sessionNonce, roomTag)
        val header = Header(PacketType.HELLO, roomTag, riderId, seq, flags)
        // The payload order must match the parseHello offsets: 0..32 is the pubkey, 32..40 the
        // nonce and 40..72 the proof.
        return buildPlainPacket(header, riderPubKey + sessionNonce + proof)
    }

    /** HELLO gövdesi: riderPubKey(32) ‖ sessionNonce(8) ‖ proof(32). */
    data class Hello(val riderPubKey: ByteArray, val sessionNonce: ByteArray, val proof: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Hello) return false
            return riderPubKey.contentEquals(other.riderPubKey) &&
                sessionNonce.contentEquals(other.sessionNonce) &&
                proof.contentEquals(other.proof)
        }

        override fun hashCode(): Int {
            var result = riderPubKey.contentHashCode()
            result = 31 * result + sessionNonce.contentHashCode()
            result = 31 * result + proof.contentHashCode()
            return result
        }
    }

    data class ParsedHello(val header: Header, val hello: Hello)

    @Throws(ProtocolException::class)
    fun parseHello(packet: ByteArray): ParsedHello {
        val header = decodeHeader(packet)
        /**
         * This runs after decodeHeader, so bad magic, version or flags are reported before a wrong
         * type.
         */
        if (header.type != PacketType.HELLO) throw ProtocolException("paket HELLO değil")
        val payload = packet.copyOfRange(HEADER_SIZE, packet.size)
        /**
         * The exact-length check also rejects trailing bytes after the 72-byte body.
         */
        if (payload.size != HELLO_PAYLOAD_SIZE) throw ProtocolException("HELLO payload'ı $HELLO_PAYLOAD_SIZE bayt olmalı")
        return ParsedHello(
            header,
            Hello(
                riderPubKey = payload.copyOfRange(0, 32),
                sessionNonce = payload.copyOfRange(32, 40),
                proof = payload.copyOfRange(40, 72),
            ),
        )
    }

    /**
     * Tam kontrol: etiket penceresi + HMAC proof + biçim. true = bu oda anahtarını
     * gerçekten biliyor olan biri.
     */
    fun verifyHello(packet: ByteArray, roomKey: ByteArray, unixSeconds: Long): Boolean {
        // Any failure, including ProtocolException or a size check, becomes false, so callers get
        // no reason.
        val parsed = try { parseHello(packet) } catch (e: Exception) { return false }
        // The tag must match a minute in the window before the proof is computed at all.
        if (verifyRoomTag(roomKey, parsed.header.roomTag, unixSeconds) == null) return false
        val expected = helloProof(roomKey, parsed.hello.riderPubKey, parsed.hello.sessionNonce, parsed.header.roomTag)
        // The expected proof is rebuilt with the tag from the packet's own header and compared in
        // constant time.
        return constantTimeEquals(expected, parsed.hello.proof)
    }

    // ---------------------------------------------------------------- helpers

    fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
        // A new Mac is created per call, so concurrent callers share no MAC state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /** Elle HKDF (RFC 5869). */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // This is the extract step: the salt is the HMAC key and the ikm is the message.
        val prk = hmacSha256(salt, ikm)
        val out = ByteArray(length)
        var t = ByteArray(0)
        var written = 0
        var counter = 1
        while (written < length) {
            // Each block is T(n) = HMAC(prk, T(n-1) ‖ info ‖ n), where T(0) is empty and the
            // counter byte starts at 1. For length 32 the loop runs once; for 40 it runs twice and
            // takes 8 bytes of the second block.
            t = hmacSha256(prk, t + info + byteArrayOf(counter.toByte()))
            val take = minOf(t.size, length - written)
            t.copyInto(out, destinationOffset = written, startIndex = 0, endIndex = take)
            written += take
            counter += 1
        }
        return out
    }

    /**
     * Arrays of different lengths compare as unequal.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
        java.security.MessageDigest.isEqual(a, b)
}
