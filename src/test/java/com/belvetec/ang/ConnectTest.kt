/*
 * End-to-end connection tests that drive the main screen through import, VPN consent, service
 * start, per-app routing, real-delay tests and disconnect inside Robolectric. ShadowVpnBuilder
 * replaces the VPN builder so establish returns a temp-file descriptor and every allowed package
 * lands in one shared list. Robolectric does not run services by itself, so runService pulls the
 * last queued service intent and drives BrizVpnService through create and startCommand; it must
 * follow every UI action that starts, restarts or stops the service.
 */
package com.belvetec.ang

import android.app.Activity
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.handler.AppSettings
import com.belvetec.ang.handler.ServerStore
import com.belvetec.ang.service.BrizVpnService
import com.belvetec.ang.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The TUN device is the host's: this hands back a descriptor and records the allowed apps. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the builder being shadowed, so the shadowed calls can return it for
     * chaining.
     */
    @RealObject
    lateinit var real: VpnService.Builder

    /**
     * Returns the real builder so chained calls keep working, after recording the package.
     */
    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { allowed += pkg }

    /**
     * A temp file opened read-write gives the service a usable descriptor with no TUN device
     * behind it; each call makes a new file.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // Kept in the companion, so every builder adds to the same list and entries stay until
        // something clears it.
        val allowed = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest {
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Runs the service with the intent that the app last started, as the system would. */
    private fun runService() {
        // Takes the intent the app queued with startService, in the order the app started them.
        val intent = shadowOf(rule.activity.application).nextStartedService
        // Start id 1 with flags 0 matches a first start by the system; waitForIdle then lets the
        // UI catch up with the state the service reports.
        Robolectric.buildService(BrizVpnService::class.java, intent).create().startCommand(0, 1)
        rule.waitForIdle()
    }

    @Test
    fun connectTestAndDisconnect() {
        // Every request gets an empty body with status 204; the Live link below uses this server's
        // port, so one socket is both the delay URL and a reachable endpoint.
        val web = serve({ "" }, status = { 204 })
        // commit writes synchronously, so both settings are stored before the connect click reads
        // them.
        AppSettings.prefs(rule.activity).edit().putString(AppSettings.DELAY_TEST_URL, web.url)
            .putStringSet(AppSettings.PER_APP, setOf("org.example.browser")).commit()
        // Port 1 has no listener here, giving one server that passes and one that fails.
        clip("trojan://pw@127.0.0.1:${web.address.port}#Live\ntrojan://pw@127.0.0.1:1#Dead")
        rule.onNodeWithText("Import from clipboard").performClick()
        rule.onNodeWithContentDescription("Connect or disconnect").performClick()
        rule.onNodeWithText("Connecting…").assertExists()
        // Connecting first asks for VPN consent; the test grants it by feeding RESULT_OK back to
        // the activity.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        runService()
        rule.onNodeWithText("Connected to Live").performClick()
        rule.waitText("Delay: ")
        // Proves the per-app package set reached addAllowedApplication.
        assertEquals(listOf("org.example.browser"), ShadowVpnBuilder.allowed)

        rule.onNodeWithContentDescription("More options").performClick()
        // Restart and each server switch start the service again, so runService follows each of
        // them.
        rule.onNodeWithText("Restart service").performClick()
        runService()
        rule.onNodeWithContentDescription("Dead").performClick()
        runService()
        rule.waitText("Connected to Dead")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Test all servers (real delay)").performClick()
        // Polls up to ten seconds until every server has a delay; the order check then expects
        // Live non-negative and Dead negative, in import order.
        rule.waitUntil(10_000) { ServerStore(rule.activity).servers().all { it.delay != null } }
        assertEquals(listOf(true, false), ServerStore(rule.activity).servers().map { it.delay!! >= 0 })

        // Toggling again sends a stop intent, which must also be run before the state reads
        // Disconnected.
        rule.onNodeWithContentDescription("Connect or disconnect").performClick()
        runService()
        rule.onNodeWithText("Disconnected").assertExists()
        web.stop(0)
    }

    @Test
    fun noServerSaysSo() {
        rule.onNodeWithContentDescription("Connect or disconnect").performClick()
        assertEquals("No server selected", ShadowToast.getTextOfLatestToast())
        // No service intent was queued, so the connect path stopped at the toast.
        assertTrue(shadowOf(rule.activity.application).nextStartedService == null)
    }
}
