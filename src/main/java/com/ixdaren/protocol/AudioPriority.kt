package com.ixdaren.protocol

/**
 * Ses öncelik ve ducking arbiter'ı. Tek gerçeği tutar; platform ses üreticileri
 * yalnızca [getDecision] karşılığını uygular.
 *
 * Öncelik: arama > navigasyon > intercom > müzik.
 */
class AudioPriority {
    /**
     * A set, so activating a source twice needs only one deactivate. Insertion order plays no
     * role, because getDecision checks sources in fixed priority.
     */
    private val active = LinkedHashSet<AudioSource>()

    /** Karar değiştiğinde tetiklenir (yeni [AudioDecision]). */
    var onDecisionChanged: ((AudioDecision) -> Unit)? = null

    fun isActive(source: AudioSource): Boolean = source in active

    /**
     * The listener fires only when the derived decision changes. Activating MUSIC alone never
     * fires, since getDecision never checks MUSIC.
     */
    fun activate(source: AudioSource) = mutate { active += source }
    fun deactivate(source: AudioSource) = mutate { active -= source }
    fun reset() = mutate { active.clear() }

    /** Güncel ses kararı. Aktif kaynaklara göre deterministik türetilir. */
    fun getDecision(): AudioDecision = when {
        // 1) Arama en yüksek öncelik: her şey donar/sessize iner.
        AudioSource.CALL in active -> AudioDecision(
            intercom = IntercomState.PAUSED,
            music = MusicState.SILENCED,
            micAllowed = false,
            reason = "arama aktif",
        )
        // 2) Navigasyon: müzik ve intercom kısılır, mikrofon açık.
        AudioSource.NAVIGATION in active -> AudioDecision(
            intercom = IntercomState.DUCKED,
            music = MusicState.DUCKED,
            micAllowed = true,
            reason = "navigasyon anonsu",
        )
        // 3) Intercom: müzik kısılır.
        AudioSource.INTERCOM in active -> AudioDecision(
            intercom = IntercomState.ACTIVE,
            music = MusicState.DUCKED,
            micAllowed = true,
            reason = "intercom aktif",
        )
        // 4) Boş uç: her şey normal.
        else -> AudioDecision(
            intercom = IntercomState.ACTIVE,
            music = MusicState.NORMAL,
            micAllowed = true,
            reason = "bos",
        )
    }

    /**
     * Compares the decisions before and after, so redundant activate or deactivate calls emit
     * nothing. The callback runs synchronously inside the mutating call.
     */
    private inline fun mutate(block: () -> Unit) {
        val before = getDecision()
        block()
        val after = getDecision()
        if (before != after) {
            onDecisionChanged?.invoke(after)
        }
    }

    /**
     * Shared by AudioDecision, so ducked intercom and ducked music always use the same level.
     */
    companion object {
        /** Kısılan seviye (0.0–1.0). */
        const val DUCK_VOLUME = 0.2f
    }
}
