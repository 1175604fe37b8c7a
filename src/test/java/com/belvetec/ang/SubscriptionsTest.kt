/*
 * Tests subscriptions against a local HTTP server whose body and status come from mutable fields
 * read on each request, so the test edits them between steps to model provider updates and
 * failures. Importing the subscription URL fetches its servers and shows usage from the
 * subscription-userinfo header; a full update replaces the list, a failed one keeps it, and one
 * subscription's refresh button fetches again. The second test covers the header parser alone.
 */
package com.belvetec.ang

import android.util.Base64
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.ServerStore
import com.belvetec.ang.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Sent base64-encoded by the server lambda.
     */
    private var body = "trojan://pw@127.0.0.1:1#Riga\nvless://id@127.0.0.1:2#Oslo"
    private var status = 200
    /**
     * Reads the store afresh on every access.
     */
    private val names get() = ServerStore(rule.activity).servers().map { it.profile.remarks }

    private fun menuUpdate() {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Update subscriptions").performClick()
    }

    @Test
    fun addUpdateAllUpdateOneAndFail() {
        val header = "upload=1073741824; download=1073741824; total=10737418240; expire=4102444800"
        // The body and status lambdas run per request, so later changes to body and status take
        // effect.
        val sub = serve({ Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP) }, mapOf("subscription-userinfo" to header)) { status }
        clip(sub.url)
        rule.onNodeWithText("Import from clipboard").performClick()
        rule.waitText("Riga")
        rule.onNodeWithText("Subscription until", substring = true).assertExists()
        // Upload plus download is two 1073741824-byte units and total is ten, shown as 2.0 GB /
        // 10.0 GB.
        rule.onNodeWithText("Traffic: 2.0 GB / 10.0 GB").assertExists()

        body = "trojan://pw@127.0.0.1:1#Riga\nss://YWVzOnB3@127.0.0.1:3#Kyiv"
        menuUpdate()
        rule.waitText("Kyiv")
        // Oslo is gone and Kyiv added, so an update replaces the list rather than merging into it.
        assertEquals(listOf("Riga", "Kyiv"), names)

        status = 500
        menuUpdate()
        // Toasts are posted on the main looper, so it is idled on every poll; the message names
        // the subscription's host.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Could not update 127.0.0.1" }
        // A failed update leaves the old servers.
        assertEquals(listOf("Riga", "Kyiv"), names)
        status = 200

        body = "trojan://pw@127.0.0.1:4#Tallinn"
        rule.onNodeWithText("Riga").performClick()
        // onNode requires a single match, so the refresh button must be the only button without a
        // content description in the unmerged tree.
        val refresh = SemanticsMatcher("refresh") { n ->
            n.config.getOrNull(SemanticsProperties.Role) == Role.Button && n.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        rule.waitUntil(5_000) { rule.onAllNodes(refresh, true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(refresh, true).performClick()
        rule.waitText("Tallinn")

        sub.stop(0)
    }

    @Test
    fun usageHeaderRules() {
        // Each key gives its own number when all four are present.
        assertEquals(SubscriptionUsageInfo(1, 2, 3, 4), SubscriptionUsageInfo.fromHeader("upload=1; download=2; total=3; expire=4"))
        // Missing keys become 0, and a separator may be followed by a space or not.
        assertEquals(SubscriptionUsageInfo(0, 5, 10, 0), SubscriptionUsageInfo.fromHeader("download=5;total=10"))
        assertNull(SubscriptionUsageInfo.fromHeader(null))
        // A header with none of the known keys gives null, the same as a missing header.
        assertNull(SubscriptionUsageInfo.fromHeader("plan=gold"))
    }
}
