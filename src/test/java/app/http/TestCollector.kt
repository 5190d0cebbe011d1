package app.http

import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A tiny analytics collector for tests (plain sockets, so the Date header is its own): keeps each
 * POST body and answers [status] with Date [DATE].
 */
class TestCollector {
    val bodies = CopyOnWriteArrayList<String>()

    @Volatile
    var status = 200

    private val socket = ServerSocket(0, 50, InetAddress.getByName("localhost"))

    val url = "http://localhost:${socket.localPort}/"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use(::answer) }
        }
    }

    private fun line(input: InputStream): String {
        val out = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return out.toString().trimEnd('\r')
            out.append(c.toChar())
        }
    }

    private fun answer(client: Socket) {
        val input = client.getInputStream()
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        val length = head.firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        bodies.add(String(input.readNBytes(length)))
        val reply = "HTTP/1.1 $status S\r\nDate: $DATE\r\nContent-Length: 10\r\nConnection: close\r\n\r\n{\"code\":0}"
        client.getOutputStream().write(reply.toByteArray())
    }

    fun stop() = socket.close()

    /**
     * The body of the first uploaded event named [name] (and with #ad_seq [seq], when given:
     * events of an earlier test may still arrive), waiting up to 10 s for it.
     */
    fun event(name: String, seq: String? = null): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            for (body in bodies) {
                val events = JSONArray(body)
                for (i in 0 until events.length()) {
                    val event = events.getJSONObject(i).getJSONObject("body")
                    val props = event.optJSONObject("properties")
                    if (event.optString("#event_name") == name && (seq == null || props?.optString("#ad_seq") == seq)) return event
                }
            }
            Thread.sleep(50)
        }
        throw AssertionError("$name never arrived; got $bodies")
    }

    companion object {
        const val DATE = "Tue, 01 Jan 2030 00:00:00 GMT"
        const val DATE_MILLIS = 1893456000000L
    }
}
