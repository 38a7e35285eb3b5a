package com.ixdaren.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import com.ixdaren.protocol.AudioDecision
import kotlin.concurrent.thread

/**
 * Intercom audio: 16 kHz, mono, 16-bit PCM, 20 ms frames.
 *
 * Capture and playback of fixed-format PCM frames are kept behind this class.
 */
class AudioEngine(private val context: Context) {

    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_MS = 20
        /**
         * Multiplying before dividing keeps the integer math exact: 16000 × 20 / 1000 = 320
         * samples.
         */
        const val SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_MS / 1000 // 320
        /**
         * Two bytes per 16-bit mono sample: 320 × 2 = 640 bytes.
         */
        const val BYTES_PER_FRAME = SAMPLES_PER_FRAME * 2 // 640
    }

    /** Emits one 20 ms frame of captured audio at a time. */
    var onFrame: ((ShortArray) -> Unit)? = null
    /** Uyarı ve durum mesajlarını bildirir. */
    var onWarning: ((String) -> Unit)? = null

    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null
    @Volatile private var capturing = false
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousMode = AudioManager.MODE_NORMAL
    private var playedFrames = 0L

    /** Starts the playback path. */
    fun start() {
        // İnterkom/konuşma modu; önceki mod stop() için saklanır.
        runCatching {
            // The current mode is read before it is changed, so stop() can restore it.
            previousMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }.onFailure { onWarning?.invoke("Ses modu ayarlanamadi: ${it.message}") }

        // Önce USAGE_VOICE_COMMUNICATION denenir; kurulamazsa USAGE_MEDIA.
        track = buildTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            ?: buildTrack(AudioAttributes.USAGE_MEDIA)
        // Without a track, routing is skipped and play() counts and drops frames.
        if (track == null) {
            onWarning?.invoke("Ses cikisi acilamadi — gelen ses duyulmayacak")
            return
        }
        runCatching { track?.play() }
            .onFailure { onWarning?.invoke("Ses cikisi baslatilamadi: ${it.message}") }
        routeAudio()
    }

    /**
     * Çıkış cihazını seçer — kablolu/USB kulaklık varsa o, yoksa Bluetooth
     * kulaklık, o da yoksa dahili hoparlör (Android 12+). Eski Android'de
     * hoparlör yalnız kulaklık yokken açılır.
     */
    private fun routeAudio() {
        runCatching {
            // availableCommunicationDevices and setCommunicationDevice need API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                // Öncelik: kablolu/USB kulaklık, sonra Bluetooth (SCO / BLE) kulaklık.
                val pick =
                    devices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    }
                        ?: devices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        }
                        // Kulaklık yoksa dahili hoparlör.
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // If no candidate is found, routing is left to the system default.
                if (pick != null) {
                    audioManager.setCommunicationDevice(pick)
                    onWarning?.invoke("Ses cikisi: ${deviceName(pick.type)}")
                }
            } else {
                // Eski Android: hoparlör yalnız kulaklık YOKKEN. Kulaklık takılıyken
                // kısık kulak (earpiece) hoparlöründen değil, BAĞLI kulaklıktan duy.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = !isHeadsetConnected()
                onWarning?.invoke(if (isHeadsetConnected()) "Ses cikisi: kulaklik" else "Ses cikisi: hoparlor")
            }
        }.onFailure { onWarning?.invoke("Ses yonlendirilemedi: ${it.message}") }
    }

    /** Bağlı bir kulaklık (kablolu / Bluetooth / USB) var mı — eski Android yolu. */
    @Suppress("DEPRECATION")
    private fun isHeadsetConnected(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            // A2DP counts as a headset here, but the API 31+ path only picks SCO or BLE Bluetooth
            // devices.
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }

    private fun deviceName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth kulaklik"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "kablolu kulaklik"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB kulaklik"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "hoparlor"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "kulak hoparloru (KISIK!)"
        else -> "tip $type"
    }

    private fun buildTrack(usage: Int): AudioTrack? = runCatching {
        // The buffer is the larger of the platform minimum and 8 frames: 8 × 640 = 5120 bytes,
        // which is 160 ms.
        val minBuffer = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A zero or negative value is an error code, meaning this format is not supported.
        if (minBuffer <= 0) return@runCatching null
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuffer, BYTES_PER_FRAME * 8))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            // Kurulumu reddeden cihaz exception ATMAZ → track UNINITIALIZED döner.
            .takeIf { it.state == AudioTrack.STATE_INITIALIZED }
    }.getOrNull()

    /** Starts the capture path. */
    @SuppressLint("MissingPermission")
    fun startCapture() {
        // Prevents a second recorder and capture thread.
        if (capturing) return

        // Kaynak/hız sırayla denenir: VOICE_COMMUNICATION, MIC, VOICE_RECOGNITION
        // (16 kHz), son olarak MIC 48 kHz. 16 kHz dışında bir hız açılırsa
        // konuşma yönü kapatılır.
        val candidates = listOf(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION to SAMPLE_RATE,
            MediaRecorder.AudioSource.MIC to SAMPLE_RATE,
            MediaRecorder.AudioSource.VOICE_RECOGNITION to SAMPLE_RATE,
            MediaRecorder.AudioSource.MIC to 48_000,
        )
        var rec: AudioRecord? = null
        var captureRate = SAMPLE_RATE
        // The first candidate that opens wins, so the list order is the order of preference.
        for ((source, rate) in candidates) {
            // A thrown exception counts as a failed candidate, the same as a null result.
            val r = runCatching { buildRecord(source, rate) }.getOrNull() ?: continue
            rec = r
            captureRate = rate
            // Only the first candidate counts as the normal path; every other candidate that opens
            // triggers a warning.
            if (source != MediaRecorder.AudioSource.VOICE_COMMUNICATION || rate != SAMPLE_RATE)
                onWarning?.invoke("Mikrofon yedek ayarla acildi (kaynak=$source, $rate Hz)")
            break
        }
        val recording = rec ?: run {
            onWarning?.invoke("Mikrofon acilamadi — bu cihazda konusma yonu kapali")
            return
        }
        // A 48 kHz recorder cannot be used because frames are counted in samples: 320 samples
        // would be only about 6.7 ms at 48 kHz instead of 20 ms.
        if (captureRate != SAMPLE_RATE) {
            onWarning?.invoke("Cihaz 16 kHz vermiyor ($captureRate Hz) — konusma yonu kapali")
            runCatching { recording.release() }
            return
        }
        record = recording
        runCatching { recording.startRecording() }
            .onFailure {
                onWarning?.invoke("Kayit baslatilamadi: ${it.message}")
                runCatching { recording.release() }
                record = null
                // onFailure is inline, so this return leaves startCapture() and no capture thread
                // is started.
                return
            }

        // Set only after recording has started, so stopCapture() does nothing for a failed start.
        capturing = true
        captureThread = thread(name = "ixdaren-capture", isDaemon = true) {
            val readBuffer = ShortArray(SAMPLES_PER_FRAME)
            while (capturing) {
                var filled = 0
                // read() may return fewer samples than requested, so the loop keeps filling the
                // same frame.
                while (filled < readBuffer.size && capturing) {
                    val n = runCatching { recording.read(readBuffer, filled, readBuffer.size - filled) }
                        .getOrDefault(-1)
                    // Zero or a negative error code drops the partial frame; only complete
                    // 320-sample frames are ever emitted.
                    if (n <= 0) break
                    filled += n
                }
                if (filled == readBuffer.size) {
                    // The read buffer is reused for the next frame, so each listener gets its own
                    // copy.
                    onFrame?.invoke(readBuffer.copyOf())
                }
            }
        }
    }

    /** Tek bir mikrofon yolu kurar; reddedilirse null (çağıran bir sonrakini dener). */
    private fun buildRecord(source: Int, rate: Int): AudioRecord? {
        // The buffer uses the same rule as playback: at least 8 frames, 5120 bytes.
        val minBuffer = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuffer <= 0) return null
        val r = AudioRecord(
            source,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, BYTES_PER_FRAME * 8)
        )
        // İnşa sırasında exception atmayan cihaz, sessizce UNINITIALIZED verir.
        if (r.state != AudioRecord.STATE_INITIALIZED) { runCatching { r.release() }; return null }
        return r
    }

    fun stopCapture() {
        if (!capturing) return
        capturing = false
        // Waits at most 500 ms; the recorder is stopped and released after this even if the thread
        // is still running.
        captureThread?.join(500)
        captureThread = null
        record?.let {
            runCatching { it.stop() }
            it.release()
        }
        record = null
    }

    fun play(pcm: ShortArray) {
        val t = track
        if (t == null) {
            // Sessiz yutma — sayaç tutar, ilk sefer uyarı verir (teşhis için).
            if (playedFrames == 0L) onWarning?.invoke("Ses cikisi YOK — cerceveler atiliyor")
            playedFrames++
            return
        }
        // A blocking write holds the caller until the samples are queued; the result is a sample
        // count or a negative error.
        val written = t.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
        playedFrames++
        // İlk çerçevede ve her 250 çerçevede (20 ms çerçeveyle ~5 sn) çalınan
        // çerçeve sayısı ve son yazım sonucu bildirilir.
        if (playedFrames == 1L || playedFrames % 250L == 0L)
            onWarning?.invoke("Calinan cerceve: $playedFrames (son yazim=$written ornek)")
    }

    /**
     * Applies an [AudioDecision] to the live audio paths: sets the intercom
     * playback volume and stops capture when the mic is not allowed.
     */
    fun applyDecision(decision: AudioDecision) {
        track?.setVolume(decision.intercomVolume)
        if (!decision.micAllowed) {
            // A later decision that allows the mic does not restart capture; startCapture() must
            // be called again.
            stopCapture()
        }
    }

    /** Plays raw PCM bytes (16 kHz, mono, 16-bit). */
    fun playBytes(pcm: ByteArray) {
        // This path does not update playedFrames.
        track?.write(pcm, 0, pcm.size)
    }

    fun stop() {
        stopCapture()
        track?.let {
            runCatching { it.stop() }
            it.release()
        }
        track = null
        // clearCommunicationDevice exists only from API 31.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
        }
        // Modu geri al — start() öncesindeki moda dön.
        runCatching { audioManager.mode = previousMode }
    }
}
