/*
 * Stand-in for the relay server: a WebSocket server on 127.0.0.1 (path /ws) that forwards each
 * binary message to every other open connection. main(port) runs it for the README's relay command.
 */
package com.ixdaren.stubs

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class Relay(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    /** Counts down once the server listens; [getPort] then gives the bound port. */
    val ready = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    override fun onStart() = ready.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor != "/ws") conn.close(CloseFrame.POLICY_VALIDATION, "yol /ws olmali")
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        for (other in connections) if (other !== conn && other.isOpen) other.send(message.duplicate())
    }

    override fun onMessage(conn: WebSocket, message: String) = Unit

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = Unit

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = Relay(args.firstOrNull()?.toInt() ?: 8080)
            relay.start()
            relay.ready.await()
            println("Relay: ws://127.0.0.1:${relay.port}/ws")
        }
    }
}
