/*
 * Checks Protocol's packet sealing, hello handshake and header codec, using a room key from
 * SHA-256 of a code string and a fixed clock. refused passes only when the given decoder throws
 * ProtocolException, and fails the test if the input is accepted.
 */
package com.ixdaren.protocol

import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ProtocolTest {
    private fun key(code: String) = MessageDigest.getInstance("SHA-256").digest(code.toByteArray())
    private val roomKey = key("123456")
    private val now = 1_800_000_000L
    private val tag = Protocol.roomTagAt(roomKey, now)
    private val sessionKey = Protocol.deriveSessionKey(roomKey, ByteArray(8) { it.toByte() })
    /**
     * The third field is 0xFFFFFFFF, the largest unsigned 32-bit value, so the round trip must
     * carry the full unsigned range.
     */
    private val header = Protocol.Header(Protocol.PacketType.AUDIO, tag, 0xFFFFFFFFu, 7u, Protocol.Flags.FEC)

    private fun refused(packet: ByteArray, open: (ByteArray) -> Any = Protocol::decodeHeader) {
        try { open(packet); fail("kabul edildi") } catch (_: ProtocolException) {}
    }

    @Test
    fun sealedPacketsOpenOnlyUnchangedAndWithTheirKey() {
        val packet = Protocol.sealPacket(header, sessionKey, byteArrayOf(1, 2, 3))
        val opened = Protocol.openPacket(packet, sessionKey)
        assertEquals(header, opened.header)
        assertArrayEquals(byteArrayOf(1, 2, 3), opened.payload)

        // Flipping the PTT_END bit in the flags byte makes openPacket refuse the packet, so the
        // seal covers the header as well as the payload.
        val changed = packet.copyOf().also { it[16] = (it[16].toInt() xor Protocol.Flags.PTT_END).toByte() }
        refused(changed) { Protocol.openPacket(it, sessionKey) }
        // A session key derived without the eight-byte value cannot open it.
        refused(packet) { Protocol.openPacket(it, Protocol.deriveSessionKey(roomKey)) }
        // Cutting the packet to 15 bytes after the header is also refused.
        refused(packet.copyOf(Protocol.HEADER_SIZE + 15)) { Protocol.openPacket(it, sessionKey) }
    }

    @Test
    fun helloProvesTheRoomKeyWithinTheMinuteWindow() {
        val hello = Protocol.buildHello(roomKey, tag, 42u, 0u, ByteArray(32) { 5 }, ByteArray(8) { 6 })
        assertTrue(Protocol.verifyHello(hello, roomKey, now))
        // A hello stays valid 60 seconds later but not 180 seconds later, nor under another code's
        // key, nor with its last byte cleared.
        assertTrue(Protocol.verifyHello(hello, roomKey, now + 60))
        assertFalse(Protocol.verifyHello(hello, key("654321"), now))
        assertFalse(Protocol.verifyHello(hello, roomKey, now + 180))
        assertFalse(Protocol.verifyHello(hello.copyOf().also { it[it.size - 1] = 0 }, roomKey, now))
        // parseHello refuses a sealed AUDIO packet carrying 72 payload bytes.
        refused(Protocol.sealPacket(header, sessionKey, ByteArray(72)), Protocol::parseHello)
    }

    @Test
    fun headerChecks() {
        val bytes = Protocol.encodeHeader(header)
        assertEquals(header, Protocol.decodeHeader(bytes))
        refused(bytes.copyOf(Protocol.HEADER_SIZE - 1))
        refused(bytes.copyOf().also { it[0] = 0 })                    // magic
        refused(bytes.copyOf().also { it[2] = 2 })                    // version
        refused(bytes.copyOf().also { it[16] = 0x20 })                // reserved flag bit
        refused(bytes.copyOf().also { it[17] = 1 })                   // reserved byte
    }
}
