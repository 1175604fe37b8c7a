/*
 * Unit tests for ShareLinks: for each supported scheme a link must parse to the given ProfileItem,
 * and formatting that profile must give a link that parses back to it, so format need not
 * reproduce the original text. Malformed links give null, and lines splits plain or base64 text
 * into trimmed, non-empty lines.
 */
package com.belvetec.ang

import android.util.Base64
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.ShareLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share-link rules: each scheme, bad links, base64 text. */
@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {
    /**
     * NO_WRAP keeps the output on one line so it can sit inside a link or a single line of text.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun eachSchemeParsesAndFormatsBack() {
        // The third argument of each assertEquals is the link, so a failure names the case.
        val links = mapOf(
            "vless://uuid@a.example:443?type=ws&path=%2Fws#%F0%9F%87%B1%F0%9F%87%BB%20Riga" to
                ProfileItem("vless", "\uD83C\uDDF1\uD83C\uDDFB Riga", "a.example", 443, "uuid", mapOf("type" to "ws", "path" to "/ws")),
            "trojan://p%40ss@[2001:db8::1]:8443#T" to ProfileItem("trojan", "T", "2001:db8::1", 8443, "p@ss"),
            "ss://YWVzOnB3@s.example:8388/?plugin=x#S" to ProfileItem("ss", "S", "s.example", 8388, "YWVzOnB3", mapOf("plugin" to "x")),
            "socks://h.example:1080" to ProfileItem("socks", "h.example:1080", "h.example", 1080),
            "hysteria2://pw@h.example:443?sni=s#H" to ProfileItem("hysteria2", "H", "h.example", 443, "pw", mapOf("sni" to "s")),
            "vmess://" + b64("""{"ps":"V","add":"v.example","port":"443","id":"uid","net":"ws"}""") to
                ProfileItem("vmess", "V", "v.example", 443, "uid", mapOf("net" to "ws")),
        )
        links.forEach { (link, profile) ->
            assertEquals(link, profile, ShareLinks.parse(link))
            assertEquals(link, profile, ShareLinks.parse(ShareLinks.format(profile)))
        }
    }

    @Test
    fun badLinksAreRejected() {
        // Cases: no port, a port above 65535, an unknown scheme, a vmess body that is not base64,
        // and text with no scheme.
        listOf("trojan://pw@host", "vless://id@host:99999", "ftp://x@h:1", "vmess://not-base64!", "plain text")
            .forEach { assertNull(it, ShareLinks.parse(it)) }
    }

    @Test
    fun base64TextGivesItsLines() {
        // Blank lines and the trailing newline drop out, while an https line is kept as it is.
        assertEquals(listOf("socks://h:1", "https://sub.example/x"), ShareLinks.lines(b64("socks://h:1\n\nhttps://sub.example/x\n")))
        assertEquals(listOf("socks://h:1"), ShareLinks.lines("  socks://h:1  "))
    }
}
