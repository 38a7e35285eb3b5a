package com.ixdaren.app

import com.ixdaren.protocol.FrameDecoder
import com.ixdaren.protocol.JitterBuffer
import com.ixdaren.protocol.PcmMixer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Uzak katılımcılardan gelen Opus sesini (FEC ile) çözer ve her katılımcının jitter tamponundan
 * 20 ms'de bir karışık PCM üretir.
 * Oynatmanın kendisi [onPcm] ile dışarı verilir.
 */
class PeerAudio(
    private val onPcm: (ShortArray) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Çalma iş parçacığı çözerken soket iş parçacığı kapatabilir; ikisi aynı kilidi tutar,
     * kapalıysa boş kare döner.
     */
    private class OpusFrameDecoder : FrameDecoder, AutoCloseable {
        private val decoder = OpusDecoder()
        private var closed = false
        @Synchronized override fun decode(payload: ByteArray) = if (closed) ShortArray(0) else decoder.decode(payload)
        @Synchronized override fun decodeFec(nextPayload: ByteArray) = if (closed) null else decoder.decodeFec(nextPayload)
        @Synchronized override fun plc() = if (closed) ShortArray(0) else decoder.plc()
        @Synchronized override fun close() { closed = true; decoder.close() }
    }

    private class Peer {
        val decoder = OpusFrameDecoder()
        val buffer = JitterBuffer(decoder)
    }

    private val peers = ConcurrentHashMap<UInt, Peer>()
    @Volatile private var running = false
    private var playoutThread: Thread? = null

    fun start() {
        if (running) return
        running = true
        playoutThread = thread(name = "ixdaren-playout", isDaemon = true) {
            // 20 ms saatinde: her katılımcıdan bir çerçeve, hepsi bir karışımda.
            var nextTickNs = System.nanoTime()
            while (running) {
                // The deadline moves forward by a fixed 20 ms, so the time spent in drainOnce does
                // not add drift. A tick taking 3 ms just sleeps 17 ms.
                nextTickNs += 20_000_000L
                drainOnce()
                val sleepNs = nextTickNs - System.nanoTime()
                if (sleepNs > 0) {
                    try {
                        Thread.sleep(sleepNs / 1_000_000L, (sleepNs % 1_000_000L).toInt())
                    } catch (_: InterruptedException) {
                        // stop() interrupts the sleep, and that ends the loop.
                        return@thread
                    }
                } else {
                    // Restarting the clock avoids a burst of back-to-back catch-up ticks after a
                    // stall.
                    nextTickNs = System.nanoTime() // saatten geri kalındı, yeniden hizala
                }
            }
        }
    }

    private fun drainOnce() {
        val frames = ArrayList<ShortArray>(peers.size)
        for (peer in peers.values) {
            val f = peer.buffer.pop() ?: continue
            if (f.pcm.isNotEmpty()) frames.add(f.pcm)
            // Biriken fazla çerçeveleri boşalt ki gecikme sınırlı kalsın.
            val excess = peer.buffer.drainExcessFrames()
            // Extra frames are decoded and dropped, so they are neither mixed in nor played later.
            for (i in 0 until excess) {
                peer.buffer.pop() ?: break
            }
        }
        // When there are no frames, onPcm is not called at all, not even with silence.
        if (frames.isEmpty()) return // hiç konuşan yok
        onPcm(PcmMixer.mix(frames))
    }

    /** Bir katılımcıdan gelen sesi çerçeveyle birlikte tamponlar (çıkışta oynatılır). */
    fun push(riderId: UInt, seq: Int, opusPayload: ByteArray, hasFec: Boolean, nowMs: Double) {
        // The first packet from an unknown rider creates its peer. computeIfAbsent builds at most
        // one Peer per id, even under concurrent pushes.
        val peer = peers.computeIfAbsent(riderId) { log("Ses yolu acildi: ${riderId.toString(16)}"); Peer() }
        peer.buffer.push(seq, opusPayload, hasFec, nowMs)
    }

    fun removePeer(riderId: UInt) {
        peers.remove(riderId)?.decoder?.close()
    }

    fun stop() {
        running = false
        playoutThread?.interrupt()
        // The wait for the thread is bounded at 500 ms. The decoders are closed after that wait.
        playoutThread?.join(500)
        playoutThread = null
        peers.values.forEach { it.decoder.close() }
        peers.clear()
    }
}
