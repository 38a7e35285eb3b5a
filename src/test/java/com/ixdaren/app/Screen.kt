/*
 * Test driver for MainActivity's Compose screen under Robolectric. Each query renders first: the
 * main looper is idled so posted state lands, three frames are drawn, and the semantics tree is
 * walked to find nodes by text. Presses are pointer events at a node's centre, and typing uses the
 * node's SetText action. The companion feeds ShadowAudioRecord in real time, and the helpers at
 * the end start a relay and build its WebSocket URL.
 */
package com.ixdaren.app

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixdaren.stubs.Relay
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

/** Drives MainActivity's offscreen screen: renders it, finds nodes by text, presses and types. */
@OptIn(ExperimentalComposeUiApi::class)
class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()
    /**
     * Virtual frame clock in nanoseconds, advanced by 50 ms for each frame drawn.
     */
    private var time = 0L

    init {
        // The microphone is silent by default; tests may replace the source after construction.
        micSource { ShortArray(it) }
    }

    fun render() {
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { time += 50_000_000L; activity.composeScene!!.render(time).close() }
    }

    private fun nodes(): List<SemanticsNode> {
        render()
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        activity.composeScene!!.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Returns the last match in tree order. On a miss, the error lists every text on the screen.
     */
    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { text in texts(it) } ?: throw AssertionError("'$text' yok: ${nodes().flatMap(::texts)}")

    fun has(text: String) = nodes().any { text in texts(it) }

    /**
     * A node counts as enabled when it has no Disabled property.
     */
    fun enabled(text: String) = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun field(label: String): String = node(label).config[SemanticsProperties.EditableText].text

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        render()
    }

    fun press(text: String) {
        activity.composeScene!!.sendPointerEvent(PointerEventType.Press, node(text).boundsInWindow.center)
        render()
    }

    fun release(text: String) {
        activity.composeScene!!.sendPointerEvent(PointerEventType.Release, node(text).boundsInWindow.center)
        render()
    }

    fun click(text: String) { press(text); release(text) }

    /** Waits (up to [seconds]) for [done], running the main looper and the screen meanwhile. */
    fun waitFor(seconds: Int = 15, what: String = "kosul", done: () -> Boolean) {
        // Polls every 20 ms and renders each time so main-thread updates apply. On timeout, it
        // fails with the activity's log.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            render()
            if (done()) return
            Thread.sleep(20)
        }
        fail("$what beklenirken sure doldu; log: ${activity.logLines}")
    }

    /** Ends the activity, and so its room, its capture and its playback. */
    fun close() {
        // Skips a controller the test has already destroyed.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    fun join(code: String, relay: Relay) {
        type("Ixdaren kodu (6 hane)", code)
        type("Koordinasyon URL'i", relay.url)
        click("GIRIS YAP")
    }

    companion object {
        /** Feeds the microphone in real time, 20 ms a frame, from [next] (samples wanted -> samples). */
        fun micSource(next: (Int) -> ShortArray) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The source is static in ShadowAudioRecord, so the last call applies to every
            // recorder.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // At 16 samples per millisecond, a 320-sample read sleeps 20 ms, so capture runs
                // at real speed.
                Thread.sleep(sizeInShorts / 16L)
                next(sizeInShorts).copyInto(audioData, offsetInShorts)
                return sizeInShorts
            }
        })
    }
}

/**
 * WebSocket URL on the loopback address at the relay's port, with path /ws.
 */
val Relay.url get() = "ws://127.0.0.1:$port/ws"

/**
 * Blocks until the relay's ready latch opens, so callers can connect at once; RoomSessionTest
 * passes a port to restart on.
 */
fun startRelay(port: Int = 0) = Relay(port).apply { start(); ready.await() }
