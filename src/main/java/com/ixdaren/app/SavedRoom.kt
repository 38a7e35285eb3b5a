package com.ixdaren.app

/** A saved 6-digit room code. [label] is an optional nickname. */
data class SavedRoom(
    val code: String,
    val label: String? = null,
    // last used (epoch millis); drives most-recent-first ordering
    val lastUsedAt: Long = System.currentTimeMillis(),
) {
    /**
     * A blank or null nickname falls back to showing the code.
     */
    val display: String get() = label?.takeIf { it.isNotBlank() } ?: code
}
