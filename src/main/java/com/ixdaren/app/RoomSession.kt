/*
 * Runs a push-to-talk voice session through a relay over a WebSocket. It derives a shared room key
 * from the room code, announces itself with periodic hello packets and seals outgoing audio with
 * its own session key. Incoming packets are dispatched by header type: hellos register peers under
 * a key derived from each peer's nonce, audio is opened with the sender's key and routed to
 * `peerAudio` or `onAudio`, and bye or silence removes peers. One scheduler thread runs both the
 * hello/expiry loop and backoff reconnects while `shouldStayConnected` is set. The peer map is
 * emptied on every new socket and every drop.
 */
package com.ixdaren.app

import com.ixdaren.protocol.Protocol
import com.ixdaren.protocol.ProtocolException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class RoomSession(
    private val relayUrl: String,
    roomCode: String,
    private val log: (String) -> Unit,
) {

    // --- oturum anahtarları ---
    private val roomKey: ByteArray =
        MessageDigest.getInstance("SHA-256").digest(roomCode.toByteArray(Charsets.UTF_8))
    private val riderPubKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Reads the first four digest bytes big-endian, e.g. 0x12 0x34 0x56 0x78 gives 0x12345678. The
     * 0xFF masks stop negative bytes from sign-extending into the upper bits.
     */
    val riderId: UInt = run {
        val h = MessageDigest.getInstance("SHA-256").digest(riderPubKey)
        ((h[0].toUInt() and 0xFFu) shl 24) or ((h[1].toUInt() and 0xFFu) shl 16) or
            ((h[2].toUInt() and 0xFFu) shl 8) or (h[3].toUInt() and 0xFFu)
    }
    /**
     * This nonce travels in every hello. Peers run the same derivation on it with the room key,
     * which is how they obtain `mySessionKey` to open our audio.
     */
    private val sessionNonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
    private val mySessionKey = Protocol.deriveSessionKey(roomKey, sessionNonce)

    // --- üyeler: üye başına ayrı oturum anahtarı ---
    private val peers = ConcurrentHashMap<UInt, Peer>()
    /**
     * Advances once per sent audio frame and wraps to 0 after the UInt maximum. Hello and bye
     * always carry 0.
     */
    private var seq: UInt = 0u

    /**
     * A zero read timeout means an idle socket is never closed for lack of data. Liveness comes
     * from 15-second pings instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var socket: WebSocket? = null
    private val connected = AtomicBoolean(false)

    // --- yeniden bağlanma ---
    @Volatile
    private var shouldStayConnected = false
    @Volatile
    private var reconnectAttempt = 0
    /**
     * A single daemon thread runs the hello loop and the reconnect tasks, so they never run at the
     * same time.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ixdaren-hello").apply { isDaemon = true }
    }
    private var helloTask: ScheduledFuture<*>? = null

    // --- kodek ---
    private val encoder: OpusEncoder? =
        if (OpusCodec.isAvailable()) try { OpusEncoder() } catch (_: Throwable) { null } else null
    /** Verilirse Opus sesi buraya akar; ham PCM ve verilmezse tüm ses `onAudio` ile paket başına iletilir. */
    var peerAudio: PeerAudio? = null

    // Olay callback'leri
    var onAudio: ((ByteArray) -> Unit)? = null
    var onStateChanged: ((ConnectionState) -> Unit)? = null
    var onConnectionChanged: ((Boolean) -> Unit)? = null
    var onPeerCountChanged: ((Int) -> Unit)? = null

    val isConnected: Boolean get() = connected.get()

    fun connect() {
        shouldStayConnected = true
        openSocket()
    }

    private fun openSocket() {
        val request = Request.Builder().url(relayUrl).build()
        log("Baglaniliyor: $relayUrl")
        onConnectionChanged?.invoke(false)
        onStateChanged?.invoke(ConnectionState.CONNECTING)
        // Temiz durum: eski oturumun üyeleri/key'leri bu oturuma sızmasın.
        if (peers.isNotEmpty()) {
            // Each removed peer is also dropped from `peerAudio` before the map is cleared, so no
            // per-peer audio state outlives its key.
            peers.keys.forEach { peerAudio?.removePeer(it) }; peers.clear(); onPeerCountChanged?.invoke(0)
        }

        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Resetting here makes the next outage start its backoff at 500 ms again.
                reconnectAttempt = 0
                connected.set(true)
                onConnectionChanged?.invoke(true)
                onStateChanged?.invoke(ConnectionState.CONNECTED)
                log("Baglanti acildi (riderId=${riderId.toString(16)})")
                log(if (encoder != null) "Kodek: Opus 16 kbps, in-band FEC acik" else "Kodek: Opus YUKLENEMEDI -> ham PCM (cok veri harcar)")
                sendHello()
                // Cancels the loop from an earlier connection, so repeated reconnects do not stack
                // extra hello loops.
                helloTask?.cancel(false)
                helloTask = scheduler.scheduleAtFixedRate({
                    runCatching { sendHello(); expirePeers() }  // tek düşen round tüm döngüyü öldürmesin
                }, HELLO_PERIOD_MS, HELLO_PERIOD_MS, TimeUnit.MILLISECONDS)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handlePacket(bytes.toByteArray())
            }
            // Failure and normal close both end in `scheduleReconnect`, which decides between
            // retrying and staying down.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected.set(false)
                onConnectionChanged?.invoke(false)
                scheduleReconnect(t.message ?: "hata")
            }
            // Sunucu kapatınca karşılık ver; yoksa onClosed hiç gelmez.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected.set(false)
                onConnectionChanged?.invoke(false)
                scheduleReconnect("kod=$code")
            }
        })
    }

    private fun scheduleReconnect(reason: String) {
        if (peers.isNotEmpty()) { peers.keys.forEach { peerAudio?.removePeer(it) }; peers.clear(); onPeerCountChanged?.invoke(0) }  // kopuşta üyeler geçersiz
        if (!shouldStayConnected) {
            onStateChanged?.invoke(ConnectionState.DISCONNECTED)
            log("Baglanti kapandi ($reason)")
            return
        }
        reconnectAttempt += 1
        // The shift is capped at 4: attempt 1 waits 500 ms, 2 waits 1000, 3 waits 2000, 4 waits
        // 4000, and 5 onward wait 8000 ms.
        val delayMs = minOf(500L shl (reconnectAttempt - 1).coerceAtMost(4), 8000)
        log("Baglanti koptu ($reason) — ${delayMs / 1000.0} sn sonra tekrar denenecek")
        onStateChanged?.invoke(ConnectionState.CONNECTING)
        // Scheduler disconnect'te kapatılmış olabilir; reddedilen görev yutulur.
        runCatching { scheduler.schedule({ if (shouldStayConnected) runCatching { openSocket() } }, delayMs, TimeUnit.MILLISECONDS) }
    }

    fun disconnect() {
        shouldStayConnected = false
        // Bye must go out before the socket is closed and nulled, because `sendBye` sends through
        // `socket`.
        runCatching { sendBye() }  // bye best-effort
        connected.set(false)
        socket?.close(1000, null)
        socket = null
        scheduler.shutdownNow()
        encoder?.close()
        peers.clear()
        onPeerCountChanged?.invoke(0)
        onStateChanged?.invoke(ConnectionState.DISCONNECTED)
    }

    /**
     * The tag is recomputed from the current second for every packet, so it follows the clock
     * rather than being fixed per session.
     */
    private fun currentRoomTag(): ByteArray = Protocol.roomTagAt(roomKey, System.currentTimeMillis() / 1000)

    private fun sendHello() {
        val packet = Protocol.buildHello(roomKey, currentRoomTag(), riderId, 0u, riderPubKey, sessionNonce)
        socket?.send(packet.toByteString())
    }

    private fun sendBye() {
        // Bye has an empty payload and is built as a plain packet, not sealed with the session
        // key.
        val header = Protocol.Header(Protocol.PacketType.BYE, currentRoomTag(), riderId, 0u, 0)
        socket?.send(Protocol.buildPlainPacket(header, ByteArray(0)).toByteString())
    }

    /** Bir PTT karesi yolla (PCM kısa dizi). pttStart/pttEnd → PTT bayrak bitleri (1/2). */
    fun sendAudioFrame(pcm: ShortArray, pttStart: Boolean, pttEnd: Boolean) {
        // Frames are dropped silently while no socket exists or before `onOpen` has marked the
        // session connected.
        val ws = socket ?: return
        if (!connected.get()) return

        var flags = 0
        if (pttStart) flags = flags or Protocol.Flags.PTT_START
        if (pttEnd) flags = flags or Protocol.Flags.PTT_END
        val payload = encoder?.let {
            // Receivers treat the FEC bit as the marker of an Opus payload. If encoding throws,
            // the frame is dropped and `seq` does not advance.
            flags = flags or Protocol.Flags.FEC  // Opus kodlu yük
            try { it.encode(pcm) } catch (e: Exception) { log("Opus kodlama hatasi: ${e.message}"); return }
        } ?: ByteArray(pcm.size * 2).also { out -> // kütüphane yüklenemezse ham PCM yedeği
            for (i in pcm.indices) { out[i * 2] = (pcm[i].toInt() and 0xFF).toByte(); out[i * 2 + 1] = ((pcm[i].toInt() shr 8) and 0xFF).toByte() }
        }

        val header = Protocol.Header(Protocol.PacketType.AUDIO, currentRoomTag(), riderId, seq, flags)
        seq += 1u

        // Only the header travels alongside the sealed payload. Peers open it with the key they
        // derived from our hello nonce.
        val packet = Protocol.sealPacket(header, mySessionKey, payload)
        ws.send(packet.toByteString())
    }

    /** Gelen paketi başlığına göre ses (1), hello (2) veya bye (3) işleyicisine yönlendirir. */
    private fun handlePacket(packet: ByteArray) {
        // Undecodable headers are ignored, and so are packets carrying our own riderId, which the
        // relay may echo back.
        val header = try { Protocol.decodeHeader(packet) } catch (_: ProtocolException) { return }
        if (header.riderId == riderId) return
        when (header.type) {
            Protocol.PacketType.AUDIO -> handleAudio(packet, header)
            Protocol.PacketType.HELLO -> handleHello(packet, header)
            // The count callback fires only when the rider was actually known, so a repeated bye
            // changes nothing.
            Protocol.PacketType.BYE -> if (peers.remove(header.riderId) != null) {
                peerAudio?.removePeer(header.riderId)
                log("Ayrildi: ${header.riderId.toString(16)}")
                onPeerCountChanged?.invoke(peers.size)
            }
        }
    }

    // --- üyelik + ses alma ---

    private fun handleHello(packet: ByteArray, header: Protocol.Header) {
        val nowSec = System.currentTimeMillis() / 1000
        // The hello is verified against the room key and current time before it is parsed.
        // Failures are dropped without logging.
        if (!Protocol.verifyHello(packet, roomKey, nowSec)) {
            return
        }
        val parsed = try { Protocol.parseHello(packet) } catch (e: ProtocolException) { return }
        val peerSessionKey = Protocol.deriveSessionKey(roomKey, parsed.hello.sessionNonce)
        // A repeated hello replaces the stored key and refreshes `lastSeenAt`. The count callback
        // fires on every valid hello, new or not.
        val isNew = peers.put(header.riderId, Peer(peerSessionKey, System.currentTimeMillis())) == null
        if (isNew) log("Katildi: ${header.riderId.toString(16)} (toplam ${peers.size})")
        onPeerCountChanged?.invoke(peers.size)
    }

    private fun handleAudio(packet: ByteArray, header: Protocol.Header) {
        // Audio from riders whose hello has not arrived yet is discarded, since there is no key to
        // open it.
        val peer = peers[header.riderId] ?: return
        // `lastSeenAt` is refreshed before decryption, so even packets that fail to open keep the
        // peer from expiring.
        peer.lastSeenAt = System.currentTimeMillis()

        val opened = try { Protocol.openPacket(packet, peer.sessionKey) } catch (e: ProtocolException) { return }
        if (opened.payload.isEmpty()) return
        val pa = peerAudio
        // Opus bayrağı (bit 4): in-band FEC ile kodlanmış; bayraksız yük ham PCM'dir
        val hasFec = header.flags and Protocol.Flags.FEC != 0
        // Only FEC-flagged payloads reach `peerAudio`. Raw PCM, or any audio when `peerAudio` is
        // unset, goes to `onAudio`.
        if (pa != null && hasFec) {
            pa.push(header.riderId, header.seq.toInt(), opened.payload, hasFec, System.nanoTime() / 1_000_000.0)
        } else {
            onAudio?.invoke(opened.payload)
        }
    }

    private fun expirePeers() {
        val now = System.currentTimeMillis()
        val before = peers.size
        // A peer silent for more than 30 s, three hello periods, is removed from both the map and
        // `peerAudio` in the same pass.
        peers.entries.removeIf { e -> (now - e.value.lastSeenAt > PEER_TIMEOUT_MS).also { if (it) peerAudio?.removePeer(e.key) } }
        if (peers.size != before) onPeerCountChanged?.invoke(peers.size)
    }

    private data class Peer(val sessionKey: ByteArray, @Volatile var lastSeenAt: Long)

    companion object {
        private const val HELLO_PERIOD_MS = 10_000L
        private const val PEER_TIMEOUT_MS = 30_000L
    }
}
