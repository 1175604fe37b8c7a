/*
 * Drives the TV pairing screen under Robolectric against local pairing servers. Each test first
 * reads the six-digit code the screen shows. One test attaches a subscription through the server's
 * phone-side call and waits for the imported server name. The other lets a one-second session
 * expire and checks that retrying shows a different code. Rule order matters: statics are cleared,
 * then TV mode and the API base URL are set, and only then is the activity launched.
 */
package com.belvetec.ang

import android.app.UiModeManager
import android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.AfterClass
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tvpair.TvPairServer

/** TV pairing against the stand-in server: code → paired → servers; expired → retry → new code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvLinkTest {
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val api = TestRule { base, d ->
        // Robolectric's UiModeManager ignores the qualifier, and BrizTv.isTv asks it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(UI_MODE_TYPE_TELEVISION)
        // The setup runs when the rule is applied, and base is returned unwrapped, so the property
        // is set before the order-2 rule launches the activity. Any test whose name contains
        // "expired" gets the one-second server.
        System.setProperty("briz.tv.api", (if ("expired" in d.methodName) short else pair).baseUrl); base
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun code(): String {
        // matches needs the whole text to be six digits, so a longer number is not taken for the
        // code.
        val isCode = SemanticsMatcher("6-digit code") { n -> n.config.getOrNull(Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) } }
        rule.waitUntil(10_000) { rule.onAllNodes(isCode).fetchSemanticsNodes().isNotEmpty() }
        // single() throws if two nodes or two texts match, which fails the test rather than
        // picking one.
        return rule.onAllNodes(isCode).fetchSemanticsNodes().single().config[Text].single().text
    }

    @Test
    fun pairedCodeImportsSubscription() {
        // The Boolean result of attach is ignored. If the code is not live, the test only fails
        // through the timeout below.
        pair.attach(code(), "http://127.0.0.1:${sub.address.port}/sub")
        // substring is not set here, so some node text must equal Riga exactly.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Riga").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun expiredCodeRetriesWithNewCode() {
        val first = code()
        // The short server's sessions live one second, and its poll replies expired only after
        // that.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Try again").performClick()
        assertNotEquals(first, code())
    }

    companion object {
        /**
         * The companion servers start when the class loads, are shared by both tests, and are
         * stopped once in stop.
         */
        val pair = TvPairServer().apply { start() }
        val short = TvPairServer(ttlSeconds = 1).apply { start() }
        /**
         * Serves one trojan link at /sub on a free port, and pairedCodeImportsSubscription
         * attaches that URL.
         */
        val sub: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { ex ->
                val body = "trojan://pw@127.0.0.1:443#%F0%9F%87%B1%F0%9F%87%BB%20Riga".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }

        @JvmStatic @AfterClass
        fun stop() { pair.stop(); short.stop(); sub.stop(0) }
    }
}
