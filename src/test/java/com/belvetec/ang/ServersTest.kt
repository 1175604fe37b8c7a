/*
 * Tests the server list on the main screen: import from the clipboard or a scan result, selection
 * and search, the More options actions, delay tests and one group page's share, edit and remove
 * buttons. Servers are read back through a fresh ServerStore and the view model's uiState, so
 * assertions check stored state, not only what is drawn. The import and menu helpers wait for idle
 * after clicking because the actions finish asynchronously, and waitUntil with a timeout covers
 * the delay tests that touch real sockets.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.belvetec.ang.handler.ServerStore
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.DEFAULT_GROUP_ID
import com.belvetec.ang.ui.main.GroupPagerPage
import com.belvetec.ang.ui.main.ServerEditScreen
import com.belvetec.ang.ui.main.ShareMethodDialog
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.entities.ProfileItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The name fragment is percent-encoded; once parsed, the stored name is the escaped string
     * used in the later assertions.
     */
    private val riga = "trojan://pw@127.0.0.1:1#%F0%9F%87%B1%F0%9F%87%BB%20Riga"
    /**
     * Distinct ports and names let rows and remarks be told apart.
     */
    private val oslo = "vless://id@127.0.0.1:2?type=tcp#Oslo"

    /**
     * Puts the text on the system clipboard, then the import button reads it from there.
     */
    private fun import(text: String) {
        clip(text)
        rule.onNodeWithText("Import from clipboard").performClick()
        rule.waitForIdle()
    }

    /**
     * When confirm is set, clicks OK on the dialog that destructive actions open.
     */
    private fun menu(item: String, confirm: Boolean = false) {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
        if (confirm) rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
    }

    @Test
    fun clipboardImportShowsHomeWithFirstSelected() {
        import("$riga\n$oslo")
        rule.onNodeWithText("Riga").assertExists()
        rule.onNodeWithContentDescription("Oslo").assertExists()
        // After import, the first stored server is the one selected in the view model.
        assertEquals(rule.activity.vm.uiState.value.selectedGuid, ServerStore(rule.activity).servers().first().guid)
    }

    @Test
    fun emptyClipboardSaysSo() {
        import("no links here")
        // Text without any link only shows a toast and leaves the welcome screen in place.
        assertEquals("No server links found", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Scan QR code").assertExists()
    }

    @Test
    fun qrCodeImportsScannedText() {
        rule.onNodeWithText("Scan QR code").performClick()
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        // Scanning is handed to another app through a scan intent; its result comes back in the
        // SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", oslo))
        rule.onNodeWithText("Oslo").assertExists()
    }

    @Test
    fun noScannerSaysSo() {
        // Makes starting an activity that nothing resolves throw, as on a device, so the
        // no-scanner path runs.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("Scan QR code").performClick()
        assertEquals("No QR code scanner app is installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickerSearchAndSelectionKept() {
        import("$riga\n$oslo")
        // Clicking the selected name and then Oslo moves the stored selection to Oslo.
        rule.onNodeWithText("Riga").performClick()
        rule.onNodeWithText("Oslo").performClick()
        // This local oslo shadows the link field and holds the guid for the rest of the test.
        val oslo = ServerStore(rule.activity).servers().first { it.profile.remarks == "Oslo" }.guid
        assertEquals(oslo, ServerStore(rule.activity).selectedGuid)
        rule.onNodeWithContentDescription("Search").performClick()
        // Matching is case-insensitive on part of the name: rig keeps Riga and hides Oslo.
        rule.onNodeWithText("Search").performTextInput("rig")
        rule.waitText("Oslo", present = false)
        rule.onNodeWithContentDescription("\uD83C\uDDF1\uD83C\uDDFB Riga").assertExists()
    }

    @Test
    fun moreMenuRemovesExportsAndLocates() {
        import("$riga\n$oslo\n${riga.replace("Riga", "Copy")}")
        menu("Delete duplicate servers", confirm = true)
        // The first occurrence stays and the import order is kept.
        assertEquals(listOf("\uD83C\uDDF1\uD83C\uDDFB Riga", "Oslo"), ServerStore(rule.activity).servers().map { it.profile.remarks })
        menu("Export all servers")
        // Export writes one link per line, two once the duplicate is gone.
        assertEquals(2, clipboard.primaryClip!!.getItemAt(0).text.lines().size)
        menu("Locate selected server")
        // Locate sets locateTarget to the selected server.
        assertEquals(rule.activity.vm.uiState.value.selectedGuid, rule.activity.vm.uiState.value.locateTarget?.guid)
        menu("Delete all servers", confirm = true)
        // With the list empty the welcome screen returns.
        rule.onNodeWithText("Scan QR code").assertExists()
    }

    @Test
    fun testResultsSortAndRemoveInvalid() {
        // Port 0 lets the system pick a free port; the listening socket accepts TCP connects, so
        // Live passes while Dead on port 1 fails.
        ServerSocket(0).use { live ->
            import("trojan://pw@127.0.0.1:1#Dead\ntrojan://pw@127.0.0.1:${live.localPort}#Live")
            menu("Test all servers (TCP)")
            rule.waitUntil(10_000) { ServerStore(rule.activity).servers().all { it.delay != null } }
            // Sorting moves Live first although it was imported second.
            menu("Sort by test results")
            assertEquals("Live", ServerStore(rule.activity).servers().first().profile.remarks)
            // Invalid here means a failed test, leaving only Live.
            menu("Delete invalid servers", confirm = true)
            assertEquals(listOf("Live"), ServerStore(rule.activity).servers().map { it.profile.remarks })
        }
    }

    @Test
    fun groupPageSharesEditsAndRemoves() {
        import("$riga\n$oslo")
        val vm = rule.activity.vm
        // Replaces the activity's content with one group page wired to local share and edit state,
        // so the row buttons open dialogs built here.
        rule.runOnUiThread {
            rule.activity.setContent {
                AppTheme {
                    var share by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
                    var edit by remember { mutableStateOf<Pair<String, ProfileItem>?>(null) }
                    // The lambdas in order: do nothing, store the row to edit, share with the QR
                    // flag false, share with it true, and send RemoveServer to the view model.
                    GroupPagerPage(DEFAULT_GROUP_ID, vm, null, null, true, "", mutableStateMapOf(), mutableStateMapOf(),
                        {}, { g, p -> edit = g to p }, { g, p -> share = Triple(g, p, false) }, { g, p -> share = Triple(g, p, true) }, { g, _ -> vm.onAction(com.belvetec.ang.ui.main.MainAction.RemoveServer(g)) },
                        null, "Mine", {}, PaddingValues())
                    // The Boolean picks QR or link sharing; dismissing clears share.
                    share?.let { (g, p, qr) -> ShareMethodDialog(g, p, qr, { share = null }, vm::onAction) { _, _ -> } }
                    // Saving updates the server through the view model and closes the editor.
                    edit?.let { (g, p) -> ServerEditScreen(p, { vm.updateServer(g, it); edit = null }, { edit = null }) }
                }
            }
        }
        // Index 1 is the second row, Oslo.
        rule.onAllNodesWithContentDescription("Share")[1].performClick()
        rule.onNodeWithText("Copy link").performClick()
        // Copy link gives back the imported link unchanged.
        assertEquals(oslo, clipboard.primaryClip!!.getItemAt(0).text)
        rule.onAllNodesWithContentDescription("QR code")[1].performClick()
        rule.waitForIdle()
        // The QR action leaves a bitmap in uiState.
        assertNotNull(vm.uiState.value.shareQRCodeBitmap)
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()
        // The editor shows the whole link; changing the name inside it renames the server.
        rule.onNodeWithText(oslo).performTextReplacement(oslo.replace("Oslo", "Bergen"))
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Bergen").assertExists()
        rule.onAllNodesWithContentDescription("Remove")[1].performClick()
        // Removal drops the row from the page.
        rule.waitText("Bergen", present = false)
    }
}
