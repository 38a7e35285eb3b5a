package com.ixdaren.app

/**
 * Sürüm kimliği: sürüm, commit ve build zamanı.
 */
object BuildInfo {
    /**
     * These are compile-time constants, so LABEL is fixed when the app is built; BUILT_AT is not
     * part of it.
     */
    const val COMMIT = "9e7328a+"
    const val BUILT_AT = "2026-08-30 18:54"
    const val VERSION = "0.4.0"

    /** Sürüm ve commit'ten oluşan tek satır etiket. */
    const val LABEL = "v$VERSION · $COMMIT"
}
