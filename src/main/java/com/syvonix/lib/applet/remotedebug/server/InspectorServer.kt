/*
 * start binds the socket and runs an accept loop on its own thread, giving each connection a
 * thread that reads the HTTP request, answers the upgrade and then loops over frames. Fragments
 * collect until the final one and go to the FactoryHolder's shared handler as one text. Pings get
 * pongs and a close frame is echoed.
 */
package com.syvonix.lib.applet.remotedebug.server

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * A small WebSocket server on the local (abstract) socket named by the config's session ids. Each
 * connection upgrades an HTTP GET to a WebSocket and then exchanges text frames with the
 * configured handler; any other request is answered 404.
 */
class InspectorServer(private val config: ServerConfig) {

    /**
     * Volatile because the listener thread clears it while start reads it on other threads.
     */
    @Volatile
    private var started = false

    @Synchronized
    fun start() {
        if (started) {
            return
        }
        // Bound before start returns, so a client connecting right after finds the socket.
        val serverSocket = try {
            LocalServerSocket(config.ids.socketName)
        } catch (e: IOException) {
            FinAppTrace.e(TAG, e)
            return
        }
        started = true
        Thread({ listen(serverSocket) }, "InspectorServer-${config.name}").start()
    }

    private fun listen(serverSocket: LocalServerSocket) {
        while (true) {
            val socket = try {
                serverSocket.accept()
            } catch (e: IOException) {
                FinAppTrace.e(TAG, e)
                break
            }
            // One thread per connection, so a long-lived WebSocket never holds up accept.
            Thread({ serve(socket) }, "InspectorConnection-${config.name}").start()
        }
        try {
            serverSocket.close()
        } catch (e: IOException) {
        }
        // Cleared once accept fails, so a later start can bind the socket again.
        started = false
    }

    private fun serve(socket: LocalSocket) {
        try {
            val input = socket.inputStream
            val output = socket.outputStream
            val requestLine = readLine(input)
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input)
                // Headers end at the first empty line; names are lowercased and both sides
                // trimmed, so "Sec-WebSocket-Key: abc" is stored as sec-websocket-key to abc, and
                // lines without a colon or starting with one are skipped.
                if (line.isEmpty()) {
                    break
                }
                val colon = line.indexOf(':')
                if (colon > 0) {
                    headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
            }
            // "GET /page/1 HTTP/1.1" splits into GET, the path /page/1 and the version; that path
            // becomes the peer's path that matchers see.
            val parts = requestLine.split(' ')
            val key = headers["sec-websocket-key"]
            if (parts.size < 2 || parts[0] != "GET" || key == null ||
                !"websocket".equals(headers["upgrade"], ignoreCase = true)
            ) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                output.flush()
                return
            }
            output.write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Accept: ${acceptKey(key)}\r\n\r\n").toByteArray()
            )
            output.flush()
            talk(parts[1], input, output)
        } catch (e: IOException) {
            FinAppTrace.e(TAG, e)
        } finally {
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }
    }

    private fun talk(path: String, input: InputStream, output: OutputStream) {
        val peer = object : InspectorPeer(path) {
            override fun send(message: String) {
                try {
                    writeFrame(output, OPCODE_TEXT, message.toByteArray())
                } catch (e: IOException) {
                    FinAppTrace.e(TAG, e)
                }
            }
        }
        // The same handler serves every connection of this server and is built when the first
        // client upgrades.
        val handler = config.factoryHolder.get()
        handler.onOpen(peer)
        try {
            val message = ByteArrayOutputStream()
            while (true) {
                val head = readByte(input)
                val opcode = head and 0x0f
                // The low four bits hold the opcode and the top bit marks the last fragment: 0x81
                // is a complete text frame, 0x01 a text frame with more to follow.
                val fin = head and 0x80 != 0
                val payload = readPayload(input)
                when (opcode) {
                    // Text, binary and continuation frames share one buffer decoded as UTF-8 only
                    // at the final fragment; control frames in between leave it alone, and other
                    // opcodes are ignored.
                    OPCODE_TEXT, OPCODE_BINARY, OPCODE_CONTINUATION -> {
                        message.write(payload)
                        if (fin) {
                            handler.onMessage(peer, message.toString("UTF-8"))
                            message.reset()
                        }
                    }
                    OPCODE_PING -> writeFrame(output, OPCODE_PONG, payload)
                    OPCODE_CLOSE -> {
                        writeFrame(output, OPCODE_CLOSE, payload)
                        return
                    }
                }
            }
        } catch (e: IOException) {
            // The peer went away.
        } finally {
            // Runs however the loop ends, including after a close frame.
            handler.onClose(peer)
        }
    }

    private fun readPayload(input: InputStream): ByteArray {
        val second = readByte(input)
        // The top bit flags a mask and the low seven bits give the length, with 126 and 127
        // meaning 2 or 8 big-endian length bytes follow: 0x85 is a masked payload of 5 bytes, 0x7E
        // 0x01 0x00 an unmasked one of 256.
        val masked = second and 0x80 != 0
        var length = (second and 0x7f).toLong()
        if (length == 126L) {
            length = ((readByte(input) shl 8) or readByte(input)).toLong()
        } else if (length == 127L) {
            length = 0
            repeat(8) { length = (length shl 8) or readByte(input).toLong() }
        }
        val mask = if (masked) ByteArray(4) { readByte(input).toByte() } else null
        // An 8-byte length with its top bit set comes out negative; that, a length past
        // Int.MAX_VALUE, or one too large to allocate all fail as IOException, so the connection
        // closes.
        if (length < 0 || length > Int.MAX_VALUE) {
            throw IOException("Frame too large")
        }
        val payload = try {
            ByteArray(length.toInt())
        } catch (e: OutOfMemoryError) {
            throw IOException("Frame too large")
        }
        var read = 0
        // read may return fewer bytes than asked, so it loops; end of stream first is an
        // EOFException.
        while (read < payload.size) {
            val n = input.read(payload, read, payload.size - read)
            if (n < 0) {
                throw EOFException()
            }
            read += n
        }
        if (mask != null) {
            for (i in payload.indices) {
                payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            }
        }
        return payload
    }

    private fun writeFrame(output: OutputStream, opcode: Int, payload: ByteArray) {
        // Locks the stream so frames from send on other threads and the read loop's pong or close
        // replies never interleave.
        synchronized(output) {
            // FIN is always set, so every message goes out as one unmasked frame.
            output.write(0x80 or opcode)
            when {
                // 100 bytes fit the first length byte, 300 become 126 then 0x01 0x2C, and 70000
                // become 127 then eight bytes.
                payload.size < 126 -> output.write(payload.size)
                payload.size <= 0xffff -> {
                    output.write(126)
                    output.write(payload.size shr 8)
                    output.write(payload.size and 0xff)
                }
                else -> {
                    output.write(127)
                    for (shift in 56 downTo 0 step 8) {
                        output.write(((payload.size.toLong() shr shift) and 0xff).toInt())
                    }
                }
            }
            output.write(payload)
            output.flush()
        }
    }

    private fun readByte(input: InputStream): Int {
        val b = input.read()
        if (b < 0) {
            throw EOFException()
        }
        return b
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = readByte(input)
            // Lines end at a newline with a trailing carriage return dropped; each byte becomes
            // one char.
            if (c == '\n'.code) {
                return line.toString().trimEnd('\r')
            }
            line.append(c.toChar())
        }
    }

    private fun acceptKey(key: String): String {
        // The handshake answer is the SHA-1 of the client's key followed by the fixed GUID,
        // Base64-encoded without line breaks.
        val digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray())
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    companion object {
        private const val TAG = "InspectorServer"
        private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private const val OPCODE_CONTINUATION = 0
        private const val OPCODE_TEXT = 1
        private const val OPCODE_BINARY = 2
        private const val OPCODE_CLOSE = 8
        private const val OPCODE_PING = 9
        private const val OPCODE_PONG = 10
    }
}
