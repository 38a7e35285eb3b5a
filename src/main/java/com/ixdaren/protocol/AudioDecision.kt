package com.ixdaren.protocol

/** Bir karar anındaki ses durumu. */
data class AudioDecision(
    val intercom: IntercomState,
    val music: MusicState,
    /** Mikrofon iletime açık mı? Arama varken intercom mikrofonu da sessizdir. */
    val micAllowed: Boolean,
    /** Neden bu karar? (log / UI için) */
    val reason: String,
) {
    /**
     * Gain from 0.0 to 1.0. Paused gives 0 and ducked gives DUCK_VOLUME (0.2).
     */
    val intercomVolume: Float
        get() = when (intercom) {
            IntercomState.ACTIVE -> 1f
            IntercomState.DUCKED -> AudioPriority.DUCK_VOLUME
            IntercomState.PAUSED -> 0f
        }

    /**
     * Uses the same scale as intercomVolume, so both ducked streams play at one shared level.
     */
    val musicVolume: Float
        get() = when (music) {
            MusicState.NORMAL -> 1f
            MusicState.DUCKED -> AudioPriority.DUCK_VOLUME
            MusicState.SILENCED -> 0f
        }
}
