package com.belvetec.ang.handler

import android.net.Uri
import android.util.Base64
import com.belvetec.ang.dto.entities.ProfileItem
import org.json.JSONObject

/** Share links (`scheme://userinfo@host:port?params#remarks`, vmess:// as base64 JSON) to servers and back. */
object ShareLinks {
    private val schemes = setOf("vless", "trojan", "ss", "socks", "hysteria2")

    /** The non-empty lines of the text, or of its base64 decoding when the text holds no link. */
    fun lines(text: String): List<String> {
        val plain = text.trim().takeIf { "://" in it } ?: decodeBase64(text)?.takeIf { "://" in it } ?: text
        return plain.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun isSubscription(line: String) = line.startsWith("http://", true) || line.startsWith("https://", true)

    fun parse(link: String): ProfileItem? = runCatching {
        val scheme = link.substringBefore("://").lowercase()
        if (scheme == "vmess") return@runCatching parseVmess(link.substringAfter("://"))
        if (scheme !in schemes || "://" !in link) return null
        var rest = link.substringAfter("://")
        val remarks = Uri.decode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        val query = rest.substringAfter('?', "")
        rest = rest.substringBefore('?').trimEnd('/')
        val hostPort = rest.substringAfterLast('@')
        val port = hostPort.substringAfterLast(':').toInt()
        val host = hostPort.substringBeforeLast(':').removeSurrounding("[", "]")
        if (host.isEmpty() || port !in 1..65535) return null
        val params = query.split('&').filter { '=' in it }
            .associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=')) }
        ProfileItem(scheme, remarks.ifEmpty { "$host:$port" }, host, port,
            Uri.decode(if ('@' in rest) rest.substringBeforeLast('@') else ""), params)
    }.getOrNull()

    private fun parseVmess(payload: String): ProfileItem? {
        val json = JSONObject(decodeBase64(payload) ?: return null)
        val params = json.keys().asSequence().filter { it !in setOf("ps", "add", "port", "id") }
            .associateWith { json.get(it).toString() }
        val port = json.get("port").toString().toInt()
        return ProfileItem("vmess", json.optString("ps"), json.getString("add"), port, json.getString("id"), params)
    }

    fun format(profile: ProfileItem): String = with(profile) {
        if (protocol == "vmess") {
            val json = JSONObject(params).put("ps", remarks).put("add", address).put("port", port.toString()).put("id", credential)
            return "vmess://" + Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
        }
        val user = if (credential.isEmpty()) "" else Uri.encode(credential) + "@"
        val host = if (':' in address) "[$address]" else address
        val query = params.entries.joinToString("&") { Uri.encode(it.key) + "=" + Uri.encode(it.value) }
        "$protocol://$user$host:$port" + (if (query.isEmpty()) "" else "?$query") + "#" + Uri.encode(remarks)
    }

    private fun decodeBase64(text: String): String? {
        val clean = text.trim().replace("\\s".toRegex(), "")
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE)) {
            runCatching { return String(Base64.decode(clean, flags)) }
        }
        return null
    }
}
