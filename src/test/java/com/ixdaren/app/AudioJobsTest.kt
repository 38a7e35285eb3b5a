/*
 * Tests MainActivity's audio paths end to end. A Screen drives the activity, other riders are
 * RoomSessions on a local relay started here, and the microphone is fed from Voice. Playback is
 * observed through PcmTrackShadow, focus through Robolectric's AudioManager shadow, and sent
 * packets through a bare WebSocket that decodes headers. share measures how much of a frame is one
 * tone, so a test can tell which voice was heard.
 */
package com.ixdaren.app

import android.content.Context
import android.media.AudioManager
import com.ixdaren.protocol.NoiseGate
import com.ixdaren.protocol.Protocol
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tone of [hz]; with [syllables], 200 ms sounds and 100 ms pauses, as speech comes. */
class Voice(private val hz: Double, private val syllables: Boolean = true) : (Int) -> ShortArray {
    /**
     * The sample counter keeps running across calls, so each frame continues the wave without a
     * phase jump.
     */
    private var t = 0L
    override fun invoke(n: Int) = ShortArray(n) {
        // At 16 kHz with amplitude 8000, a syllable cycle is 4800 samples (300 ms), sounding for
        // the first 3200 (200 ms). A 320-sample frame starting at i=3100 has 100 tone samples and
        // then 220 zeros.
        val i = t++
        if (!syllables || i % 4800 < 3200) (8000 * sin(2 * PI * hz * i / 16000)).toInt().toShort() else 0
    }
}

/** Power at [hz] in [pcm] (Goertzel), as a share of the frame's whole energy. */
fun share(pcm: ShortArray, hz: Double): Double {
    // Goertzel recurrence for one frequency: c = 2cos(2π·hz/16000). The power at the end is s1² +
    // s2² − c·s1·s2.
    val c = 2 * cos(2 * PI * hz / 16000)
    var s1 = 0.0
    var s2 = 0.0
    for (x in pcm) { val s = x + c * s1 - s2; s2 = s1; s1 = s }
    // For a sine of amplitude A over N samples, the Goertzel power is about (A·N/2)², and
    // sum(x²)·N/2 is about A²N²/4, the same value. So a pure tone at hz gives about 1 and other
    // tones give near 0. An all-zero frame gives 0/0, which is NaN, and fails every > check.
    val energy = pcm.sumOf { it.toDouble() * it } * pcm.size / 2
    return (s1 * s1 + s2 * s2 - c * s1 * s2) / energy
}

/** The audio jobs, each as a rider does it on MainActivity, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class AudioJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own relay.
     */
    private val relay = startRelay()
    private val closers = ArrayList<() -> Unit>()
    /**
     * Counts microphone reads, to show whether capture is running.
     */
    private val reads = AtomicInteger()
    /**
     * Read on the capture thread through the source set in setUp. Tests swap it to start talking;
     * it is silent until then.
     */
    @Volatile private var mic: (Int) -> ShortArray = { ShortArray(it) }
    private lateinit var screen: Screen

    @Before
    fun setUp() {
        // PcmTrackShadow's record is static and shared, so it is reset before each test.
        PcmTrackShadow.played.clear()
        PcmTrackShadow.volume = 1f
        screen = Screen()
        // Replaces the silent source that Screen's init installed, so it must run after Screen().
        Screen.micSource { reads.incrementAndGet(); mic(it) }
    }

    @After
    fun tearDown() {
        // The screen closes first, ending the activity's room before the riders and the relay go.
        screen.close()
        closers.forEach { it() }
        relay.stop(1000)
    }

    /**
     * Another rider in the room, disconnected in tearDown.
     */
    private fun rider(code: String) = RoomSession(relay.url, code) {}.also {
        closers += it::disconnect
        it.connect()
        screen.waitFor(5, "rider") { it.isConnected }
    }

    /** The audio packets' headers as any rider in the room sees them. */
    private fun listen(): List<Protocol.Header> {
        // The list is returned live and fills as packets arrive; only AUDIO headers are kept.
        val headers = CopyOnWriteArrayList<Protocol.Header>()
        val open = CountDownLatch(1)
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(relay.url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val header = Protocol.decodeHeader(bytes.toByteArray())
                if (header.type == Protocol.PacketType.AUDIO) headers += header
            }
        })
        closers += { socket.cancel() }
        open.await(5, TimeUnit.SECONDS)
        return headers
    }

    private fun joinConnected(code: String) {
        screen.join(code, relay)
        // Waits for the activity's own connected flag.
        screen.waitFor(5, "bagli") { screen.activity.connected }
    }

    @Test
    fun handsFreeSendsSpeechOpusCodedAndSilenceNot() {
        val other = rider("555555")
        val heard = CopyOnWriteArrayList<ShortArray>()
        other.peerAudio = PeerAudio({ heard += it }, {}).also { audio -> audio.start(); closers += audio::stop }
        joinConnected("555555")
        // A silent mic keeps the gate closed, so nothing reaches the other rider for a second. The
        // tone then opens the gate, the screen shows ILETILIYOR, and the other rider decodes 20 ms
        // frames above −30 dB that are mostly at 700 Hz.
        Thread.sleep(1000)
        assertTrue("sessizlik gitti", heard.isEmpty())

        mic = Voice(700.0)
        screen.waitFor(5, "ILETILIYOR") { screen.has("ILETILIYOR") }
        screen.waitFor(5, "ses") { heard.size >= 10 }
        assertTrue(heard.any { it.size == 320 && NoiseGate.levelDb(it) > -30 && share(it, 700.0) > 0.5 })
    }

    @Test
    fun pushToTalkFlagsTheFirstAndLastFrame() {
        val packets = listen()
        // Push-to-talk is chosen before joining.
        screen.click("Bas-konus")
        joinConnected("246810")
        mic = Voice(700.0)
        screen.press("BAS\nKONUS")
        assertTrue(screen.has("KONUSUYOR"))
        screen.waitFor(5, "kareler") { packets.size >= 5 }
        screen.release("KONUSUYOR")
        screen.waitFor(5, "PTT sonu") { packets.last().flags and Protocol.Flags.PTT_END != 0 }
        // Gives any late packet time to arrive, so the checks below cover the whole burst.
        Thread.sleep(200)
        // The first packet carries PTT_START, the middle ones only FEC, and the last PTT_END; FEC
        // is on each one.
        assertEquals(Protocol.Flags.PTT_START or Protocol.Flags.FEC, packets.first().flags)
        assertTrue(packets.drop(1).dropLast(1).all { it.flags == Protocol.Flags.FEC })
        assertEquals(Protocol.Flags.PTT_END or Protocol.Flags.FEC, packets.last().flags)
    }

    @Test
    fun twoRidersAreHeardMixed() {
        joinConnected("777777")
        val low = rider("777777")
        val high = rider("777777")
        screen.waitFor(5, "bagli - 3 kisi") { screen.has("bagli - 3 kisi") }
        val lowVoice = Voice(500.0, syllables = false)
        val highVoice = Voice(1300.0, syllables = false)
        // 50 frames, 20 ms apart, of two steady tones. Only the first frame has the start flag,
        // and none has the end flag.
        repeat(50) {
            low.sendAudioFrame(lowVoice(320), it == 0, false)
            high.sendAudioFrame(highVoice(320), it == 0, false)
            Thread.sleep(20)
        }
        screen.waitFor(5, "calinan ses") { PcmTrackShadow.played.size >= 20 }
        // A played frame with more than 0.2 of each tone shows both riders were mixed into one
        // output frame.
        assertTrue(PcmTrackShadow.played.any { share(it, 500.0) > 0.2 && share(it, 1300.0) > 0.2 })
    }

    @Test
    fun aRiderWithoutOpusIsHeardAsRawPcm() {
        joinConnected("314159")
        // The static available flag is turned off by reflection only while this rider is built.
        // finally restores it for the activity and later tests.
        val opus = OpusCodec::class.java.getDeclaredField("available").apply { isAccessible = true }
        opus.set(null, false)
        val raw = try { rider("314159") } finally { opus.set(null, true) }
        screen.waitFor(5, "bagli - 2 kisi") { screen.has("bagli - 2 kisi") }
        val voice = Voice(700.0, syllables = false)
        // 25 frames, with start on the first (it == 0) and end on the last (it == 24).
        repeat(25) { raw.sendAudioFrame(voice(320), it == 0, it == 24); Thread.sleep(20) }
        screen.waitFor(5, "ham ses") { PcmTrackShadow.played.any { it.size == 320 && share(it, 700.0) > 0.5 } }
    }

    @Test
    fun ridersLeavingWhileTheirFramesPlayAreNotDecodedAfterClose() {
        // One encoded packet is reused for every push.
        val packet = OpusEncoder().use { it.encode(Voice(700.0, syllables = false)(320)) }
        val mixes = AtomicInteger()
        val audio = PeerAudio({ mixes.incrementAndGet() }, {}).also { it.start(); closers += it::stop }
        // Each round closes 300 decoders while the playout thread is decoding them.
        repeat(10) { round ->
            val riders = List(300) { (round * 300 + it).toUInt() }
            // Rider ids are round*300+it, so each round brings 300 new ids: 0–299, then 300–599,
            // up to 2700–2999. Each rider gets ten pushes, with it from 0 to 9 and it*20.0 (0 to
            // 180) as the last argument.
            riders.forEach { id -> repeat(10) { audio.push(id, it, packet, true, it * 20.0) } }
            Thread.sleep(70)
            riders.forEach(audio::removePeer)
        }
        // Once every rider is removed, the mix count must not change between two reads 100 ms
        // apart.
        Thread.sleep(100)
        val left = mixes.get()
        Thread.sleep(100)
        assertEquals(left, mixes.get())
    }

    @Test
    fun muteSendsNothing() {
        val packets = listen()
        joinConnected("135135")
        // Mutes before talking. One second of tone then sends no packet, and unmuting lets packets
        // through again.
        screen.click("MIKROFON ACIK — dokun sustur")
        assertTrue(screen.has("MIKROFON\nKAPALI"))
        mic = Voice(700.0)
        Thread.sleep(1000)
        assertTrue(packets.isEmpty())
        screen.click("MIKROFON KAPALI — dokun ac")
        screen.waitFor(5, "ses") { packets.isNotEmpty() }
    }

    @Test
    fun powerModeChoosesTheFocusKind() {
        val audio = shadowOf(screen.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        joinConnected("112233")
        // MOUNTED is the default and asks for a duckable transient gain; switching to POCKET asks
        // for a plain transient gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)
        screen.click("MONTE — muzik calar")
        assertTrue(screen.has("CEPTE — muzik susar"))
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.lastAudioFocusRequest.durationHint)
        screen.click("AYRIL")
        // Leaving abandons the exact request made last.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun callPausesIntercomAndMicAndNavigationDucks() {
        val audio = shadowOf(screen.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        joinConnected("998877")
        val focus = audio.lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // The effect shows at once, without a render: a call sets volume 0.
        assertEquals(0f, PcmTrackShadow.volume)
        // Read counts frozen over 300 ms show capture stopped. After GAIN, the count must grow by
        // more than 5 reads.
        val stopped = reads.get()
        Thread.sleep(300)
        assertEquals("mikrofon durmadi", stopped, reads.get())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, PcmTrackShadow.volume)
        screen.waitFor(5, "mikrofon") { reads.get() > stopped + 5 }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Navigation ducks playback to 0.2 instead of muting it.
        assertEquals(0.2f, PcmTrackShadow.volume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // render idles the main looper, so the lines posted by log() are added before the check.
        screen.render()
        assertTrue(screen.activity.logLines.containsAll(listOf("Ses onceligi: arama aktif", "Ses onceligi: navigasyon anonsu")))
    }
}
