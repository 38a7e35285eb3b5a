package com.ixdaren.protocol

/** Ses kaynakları. Öncelik `ordinal` üzerinden değil, [AudioPriority] içinde açıkça tanımlıdır. */
enum class AudioSource {
    CALL,        // üst öncelik: arama donar
    NAVIGATION,  // navigasyon anonsu duck eder
    INTERCOM,    // intercom müziği duck eder
    /**
     * getDecision never checks this entry, so on its own it leaves the decision at the empty case.
     */
    MUSIC,       // alt katman
}
