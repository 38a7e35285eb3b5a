/*
 * Tests RoomSession alone against a local relay. Each Rider records every peer count and
 * connection state its session reports, and waitFor polls for up to 10 s. One test checks that
 * only same-code riders are counted and that leaving lowers the count. The other stops the relay,
 * sees the peers cleared and the state back to CONNECTING, then restarts the relay on the same
 * port and sees the session reconnect.
 */
package com.ixdaren.app

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RoomSession against the relay stand-in: who counts as a peer, and the connection's upkeep. */
@RunWith(RobolectricTestRunner::class)
class RoomSessionTest {
    /**
     * A var so the retry test can put a new relay in its place.
     */
    private var relay = startRelay()
    private val sessions = ArrayList<RoomSession>()

    @After
    fun tearDown() {
        sessions.forEach { it.disconnect() }
        relay.stop(1000)
    }

    private class Rider(val session: RoomSession) {
        val counts = CopyOnWriteArrayList<Int>()
        val states = CopyOnWriteArrayList<ConnectionState>()
    }

    private fun rider(code: String): Rider {
        val rider = Rider(RoomSession(relay.url, code) {})
        rider.session.onPeerCountChanged = { rider.counts += it }
        rider.session.onStateChanged = { rider.states += it }
        sessions += rider.session
        rider.session.connect()
        waitFor { rider.session.isConnected }
        return rider
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "sure doldu" }
            Thread.sleep(20)
        }
    }

    @Test
    fun onlyRidersOfTheSameRoomAreCountedAndByeRemovesThem() {
        val a = rider("111111")
        rider("222222")
        val b = rider("111111")
        waitFor { a.counts.lastOrNull() == 1 }
        // Exactly [1]: the rider in room 222222 never raised a's count, not even briefly.
        assertEquals(listOf(1), a.counts)
        b.session.disconnect()
        waitFor { a.counts.lastOrNull() == 0 }
    }

    @Test
    fun aDroppedRelayIsRetriedAndThePeersCleared() {
        val a = rider("333333")
        rider("333333")
        waitFor { a.counts.lastOrNull() == 1 }
        // The port is kept so the new relay listens where the session's URL points.
        val port = relay.port
        relay.stop(1000)
        waitFor { a.counts.lastOrNull() == 0 && a.states.last() == ConnectionState.CONNECTING }
        relay = startRelay(port)
        waitFor { a.session.isConnected }
        assertEquals(ConnectionState.CONNECTED, a.states.last())
    }
}
