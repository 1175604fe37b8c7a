/*
 * start only checks that the config parses and holds an address string. stop clears it. Until a
 * successful start, isRunning is false and measureOutboundDelay gives -1.
 */
package proxycore

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Stand-in for the proxy core, a native library that is not available here. It keeps the config
 * and the TUN descriptor it is started with but carries no traffic. A delay measurement is real:
 * it connects to the server that the config names, then times an HTTP request to the URL.
 */
object ProxyCore {
    private var config: String? = null
    private var tunFd = -1

    fun version(): String = "stand-in core 1.0"

    fun start(config: String, tunFd: Int): Boolean {
        JSONObject(config).getString("address")
        this.config = config
        this.tunFd = tunFd
        return true
    }

    fun stop() {
        config = null
        tunFd = -1
    }

    fun isRunning(): Boolean = config != null

    /** Milliseconds for a request to url through the server of config, or -1 on a failure. */
    fun measureDelay(config: String, url: String): Long = try {
        val server = JSONObject(config)
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 5000) }
        val start = System.nanoTime()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        val code = try { conn.responseCode } finally { conn.disconnect() }
        if (code in 200..399) (System.nanoTime() - start) / 1_000_000 else -1
    } catch (e: Exception) {
        -1
    }

    /** The delay through the running instance's server, or -1 when it is not running. */
    fun measureOutboundDelay(url: String): Long = config?.let { measureDelay(it, url) } ?: -1
}
