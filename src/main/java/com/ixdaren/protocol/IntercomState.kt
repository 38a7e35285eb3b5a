/*
 * Intercom playback state, which AudioDecision maps to volume 1, DUCK_VOLUME or 0.
 */
package com.ixdaren.protocol

enum class IntercomState { ACTIVE, DUCKED, PAUSED }
