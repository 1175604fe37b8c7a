// A small working stand-in for the TV-pairing backend, which is not available: POST new gives a
// code and token, the phone's side attaches a sub URL to the code, POST poll hands it to the TV.
// JSON is built and read by hand, because org.json outside Android is a stub jar that throws.
package tvpair

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TvPairServer(port: Int = 0, private val ttlSeconds: Int = 600) {
    private class Session(val code: String, val expiresAt: Long, @Volatile var subUrl: String? = null)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val byToken = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/tv/"

    init {
        server.createContext("/api/tv/") { ex ->
            ex.use {
                val body = ex.requestBody.readBytes().decodeToString()
                val (status, reply) = when (ex.requestURI.path.removePrefix("/api/tv/")) {
                    "new" -> 200 to newSession()
                    "poll" -> 200 to poll(field(body, "token"))
                    "attach" -> 200 to "{\"ok\":${attach(field(body, "code"), field(body, "sub_url"))}}"
                    else -> 404 to "{}"
                }
                val bytes = reply.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** The phone's side: gives the live session with this code its sub URL. */
    fun attach(code: String, subUrl: String): Boolean {
        val s = byToken.values.firstOrNull { it.code == code && !it.expired() } ?: return false
        s.subUrl = subUrl
        return true
    }

    private fun Session.expired() = System.currentTimeMillis() > expiresAt

    private fun newSession(): String {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000))
        while (byToken.values.any { it.code == code && !it.expired() })
        val token = UUID.randomUUID().toString()
        byToken[token] = Session(code, System.currentTimeMillis() + ttlSeconds * 1000L)
        return "{\"code\":\"$code\",\"token\":\"$token\",\"url\":\"${esc(baseUrl + "link?code=" + code)}\"," +
            "\"expires_in\":$ttlSeconds}"
    }

    private fun poll(token: String): String {
        val s = byToken[token] ?: return "{\"status\":\"unknown\"}"
        val sub = s.subUrl
        return when {
            sub != null -> "{\"status\":\"ok\",\"sub_url\":\"${esc(sub)}\"}"
            s.expired() -> "{\"status\":\"expired\"}"
            else -> "{\"status\":\"wait\"}"
        }
    }

    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    // Reads one string field of a flat JSON object, undoing \" and \\ (and \/ from org.json).
    private fun field(json: String, name: String): String =
        Regex("\"$name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)
            ?.replace(Regex("\\\\(.)"), "$1") ?: ""
}

fun main(args: Array<String>) {
    val server = TvPairServer(args.getOrNull(0)?.toIntOrNull() ?: 8089)
    server.start()
    println(server.baseUrl)
}
