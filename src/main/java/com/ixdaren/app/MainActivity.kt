/*
 * Runs the intercom's one screen. Joining a room builds a RoomSession, starts capture and playback
 * in AudioEngine, takes audio focus and starts the foreground service, and leaveRoom undoes these.
 * Captured 20 ms frames go from the engine's capture thread into sendFrame, where the noise gate
 * or the push-to-talk flags decide which frames are sent and how they are marked. Focus changes
 * feed AudioPriority, and its decisions come back through applyDecision to the engine. Session
 * callbacks and log lines are posted to the main looper, and events from a session that is no
 * longer current are dropped there.
 */
package com.ixdaren.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdaren.protocol.AudioDecision
import com.ixdaren.protocol.AudioPriority
import com.ixdaren.protocol.AudioSource
import com.ixdaren.protocol.MicMode
import com.ixdaren.protocol.NoiseGate
import com.ixdaren.protocol.PowerMode

/**
 * Başlangıç: ana ekranı açar; oda oturumunu, sesi, ses önceliğini ve ön plan servisini birleştirir.
 * Ekranın okuduğu durum Compose state'tir ve ana iş parçacığında yazılır.
 */
class MainActivity : ComponentActivity() {
    /**
     * Fields with a private setter change only through this class's methods. Session events reach
     * them through onMain, on the main thread.
     */
    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
        private set
    var peerCount by mutableStateOf(0)
        private set
    var connected by mutableStateOf(false)
        private set
    var inRoom by mutableStateOf(false)
        private set
    var muted by mutableStateOf(false)
        private set
    var gateOpen by mutableStateOf(false)
        private set
    var talking by mutableStateOf(false)
    /**
     * Unlike most fields around it, micMode has a public setter. sendFrame reads it on the capture
     * thread for each frame, so a change applies from the next frame.
     */
    var micMode by mutableStateOf(MicMode.HANDS_FREE)
    var powerMode by mutableStateOf(PowerMode.MOUNTED)
        private set
    /** En yeni satır sonda. */
    val logLines = mutableStateListOf<String>()
    var savedList by mutableStateOf(emptyList<SavedRoom>())
        private set
    lateinit var savedRooms: SavedRoomsStore
        private set
    lateinit var prefs: Prefs
        private set

    /**
     * log and onMain post through this handler, so writes coming from the capture thread or the
     * session's threads reach Compose state on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var engine: AudioEngine
    private lateinit var audioManager: AudioManager
    /**
     * Tracks which audio sources are active and reports each new AudioDecision through
     * onDecisionChanged, which onCreate wires to applyDecision.
     */
    private val priority = AudioPriority()
    /**
     * Kept so the request can be abandoned before a new one is made, and again on leave.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set only when Opus was available at join time; stopped and cleared in leaveRoom.
     */
    private var peerAudio: PeerAudio? = null

    // Gönderme yolu yakalama iş parçacığında çalışır.
    @Volatile private var session: RoomSession? = null
    @Volatile private var gate: NoiseGate? = null
    @Volatile private var pttHeld = false
    @Volatile private var pttStart = false
    @Volatile private var pttEnd = false

    /**
     * Prefs must exist before micMode and powerMode are read from it. The engine callbacks and the
     * priority listener are set before the screen is composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        savedRooms = SavedRoomsStore(this)
        micMode = prefs.micMode
        powerMode = prefs.powerMode
        refreshSaved()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        engine = AudioEngine(this).apply {
            // onFrame hands each captured frame to sendFrame.
            onWarning = ::log
            onFrame = ::sendFrame
        }
        priority.onDecisionChanged = ::applyDecision
        askPermissions()
        setContent { IxdarenScreen(this) }
    }

    /**
     * This ends the room's capture, playback, focus and foreground service together with the
     * activity when it closes mid-room.
     */
    override fun onDestroy() {
        if (inRoom) leaveRoom()
        super.onDestroy()
    }

    /**
     * Asks only for permissions not yet granted, with request code 1. RECORD_AUDIO is always
     * wanted, notifications from Android 13 and Bluetooth connect from Android 12. When none is
     * missing, no request is made.
     */
    private fun askPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    /**
     * The code is saved as a room before connecting, so it stays in the list even if the
     * connection fails. session is set before capture starts so sendFrame can find it, and connect
     * comes last, after every callback and the peer audio are attached.
     */
    fun joinRoom(code: String, relayUrl: String) {
        savedRooms.remember(code)
        refreshSaved()
        inRoom = true
        IxdarenForegroundService.start(this, code)
        // Each callback is wrapped in onMain(s), so it runs on the main thread and only while s is
        // still the current session.
        val s = RoomSession(relayUrl, code, ::log)
        // Eski bir oturumun geç gelen olayları yeni odanın durumunu bozmasın.
        s.onStateChanged = { state -> onMain(s) { connectionState = state } }
        s.onConnectionChanged = { isConnected -> onMain(s) { connected = isConnected } }
        s.onPeerCountChanged = { count -> onMain(s) { peerCount = count } }
        // When Opus is missing, no PeerAudio is created or started for this session.
        if (OpusCodec.isAvailable()) {
            s.peerAudio = PeerAudio(engine::play, ::log).also { peerAudio = it; it.start() }
        }
        // Opus'suz gönderenin ham PCM'i doğrudan çalınır.
        s.onAudio = engine::playBytes
        // A new gate for each join, so an open or closed state does not carry over from an earlier
        // room.
        gate = NoiseGate()
        session = s
        engine.start()
        engine.startCapture()
        // A later call or navigation announcement changes the decision through onFocusChange.
        priority.activate(AudioSource.INTERCOM)
        requestFocus()
        s.connect()
    }

    /**
     * Returns at once when no session is set, so a second call, or onDestroy after a leave, does
     * nothing.
     */
    fun leaveRoom() {
        val s = session ?: return
        // Clearing session first makes sendFrame return at once on the capture thread, and makes
        // onMain drop any event from s still in the queue.
        session = null
        s.disconnect()
        engine.stop()
        peerAudio?.stop()
        peerAudio = null
        priority.reset()
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        IxdarenForegroundService.stop(this)
        // UI state is reset here directly because callbacks from s are now ignored and will not
        // reset it.
        connectionState = ConnectionState.DISCONNECTED
        peerCount = 0
        connected = false
        gateOpen = false
        inRoom = false
        log("Odadan ayrildi")
    }

    /** Yakalanan her 20 ms kare: bağlıyken ve susturulmamışken mikrofon moduna göre gönderilir. */
    private fun sendFrame(frame: ShortArray) {
        val s = session ?: return
        if (!s.isConnected || muted) return
        // Hands-free trace for gate results closed, open, open, closed, closed. The first frame is
        // not sent. The opening frame goes out with start=true and end=false, the next with both
        // false, and the closing frame still goes out with end=true. After that nothing is sent.
        // gateOpen is posted only when the gate flips.
        if (micMode == MicMode.HANDS_FREE) {
            val g = gate ?: return
            val wasOpen = g.isOpen
            val open = g.process(frame)
            if (open != wasOpen) onMain(s) { gateOpen = open }
            // Açan kare PTT başı, kapandıktan sonraki ilk kare PTT sonu taşır.
            if (open || wasOpen) s.sendAudioFrame(frame, open && !wasOpen, !open)
        } else if (pttHeld || pttEnd) {
            // Push-to-talk sends while the button is held plus one frame after release. The first
            // frame carries pttStart, which is then cleared. After release, pttHeld is false, so
            // the next frame carries end and clears pttEnd, and sending stops. A press and release
            // between two frames give one frame with both start and end.
            val end = !pttHeld
            s.sendAudioFrame(frame, pttStart, end)
            pttStart = false
            if (end) pttEnd = false
        }
    }

    /**
     * pttStart is written before pttHeld, so a frame that sees pttHeld also sees pttStart.
     */
    fun onPttPressed() {
        pttStart = true
        pttHeld = true
    }

    /**
     * pttHeld is cleared before pttEnd is set, so a frame that sees pttEnd computes end as true.
     */
    fun onPttReleased() {
        pttHeld = false
        pttEnd = true
    }

    /**
     * Capture keeps running while muted; sendFrame drops every frame while the flag is set.
     */
    fun toggleMute() {
        muted = !muted
    }

    /**
     * The choice is saved to prefs. Inside a room, focus is requested again so the new gain kind
     * applies at once.
     */
    fun togglePowerMode() {
        powerMode = if (powerMode == PowerMode.POCKET) PowerMode.MOUNTED else PowerMode.POCKET
        prefs.powerMode = powerMode
        if (inRoom) requestFocus()
    }

    /** CEPTE diğer müziği durdurur, MONTE kısarak çalmaya bırakır. */
    private fun requestFocus() {
        // Abandoning the previous request first means at most one request is held, and leaveRoom
        // has a single request to abandon.
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        val gain = if (powerMode.usesSystemCall) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        val request = AudioFocusRequest.Builder(gain)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(::onFocusChange)
            .build()
        focusRequest = request
        // Changes for this request arrive at onFocusChange.
        audioManager.requestAudioFocus(request)
    }

    /** Arama odağı alır (duraklat), navigasyon anonsu kısar; odak dönünce ikisi de biter. */
    private fun onFocusChange(change: Int) {
        // Any other change code, such as a permanent loss, leaves the priority as it is. On gain
        // both sources are cleared, because the code does not say which one ended.
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> priority.activate(AudioSource.CALL)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> priority.activate(AudioSource.NAVIGATION)
            AudioManager.AUDIOFOCUS_GAIN -> {
                priority.deactivate(AudioSource.CALL)
                priority.deactivate(AudioSource.NAVIGATION)
            }
        }
    }

    private fun applyDecision(decision: AudioDecision) {
        // Called by AudioPriority each time its decision changes.
        engine.applyDecision(decision)
        log("Ses onceligi: ${decision.reason}")
        // applyDecision yakalamayı yeniden başlatmaz.
        if (decision.micAllowed && session != null) engine.startCapture()
    }

    /**
     * savedList is Compose state. The chips redraw only when this runs after the store changes.
     */
    fun refreshSaved() {
        savedList = savedRooms.rooms
    }

    /**
     * Can be called from any thread, because the line is added on the main thread.
     */
    fun log(line: String) {
        main.post {
            logLines.add(line)
            // Beyond 200 lines the oldest is dropped: the 201st line removes the first.
            if (logLines.size > MAX_LOG_LINES) logLines.removeAt(0)
        }
    }

    /**
     * Identity check. A block posted for an old session runs only if that same object is still
     * current, and is dropped after leaveRoom (session null) or a newer join.
     */
    private fun onMain(owner: RoomSession, block: () -> Unit) {
        main.post { if (session === owner) block() }
    }

    /**
     * Chip for a saved room with three tap targets: the name joins, "ad" edits the label and "x"
     * clears. When disabled, all three ignore taps and turn gray.
     */
    @Composable
    fun RoomChip(room: SavedRoom, enabled: Boolean, onTap: () -> Unit, onClear: () -> Unit, onEdit: () -> Unit) {
        val textColor = if (enabled) Color.White else Color(0xFF78909C)
        Row(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFF2C3A45))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(room.display, modifier = Modifier.clickable(enabled, onClick = onTap), color = textColor, fontSize = 14.sp)
            Text("ad", modifier = Modifier.clickable(enabled, onClick = onEdit), color = textColor, fontSize = 12.sp)
            Text("x", modifier = Modifier.clickable(enabled, onClick = onClear), color = textColor, fontSize = 12.sp)
        }
    }

    /**
     * The RowScope is passed in so weight(1f) can be used; chips in one row share its width
     * equally.
     */
    @Composable
    fun ModeChip(row: RowScope, label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) = with(row) {
        Box(
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                .background(if (selected) Color(0xFF1976D2) else Color(0xFF2C3A45))
                .clickable(enabled, onClick = onClick)
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, color = if (enabled) Color.White else Color(0xFF78909C), fontSize = 14.sp)
        }
    }

    companion object {
        private const val MAX_LOG_LINES = 200
    }
}
