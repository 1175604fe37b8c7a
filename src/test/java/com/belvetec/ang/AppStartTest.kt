/*
 * Robolectric tests that start the main activity from a cleared state and check the empty welcome
 * screen and the drawer's About entry. The rule ordered 0 wraps the compose rule, so it is applied
 * before the activity launches. Native graphics mode is what lets the root be captured into a real
 * bitmap for the saved screenshot.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: the welcome screen with no servers. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before the activity is launched and its
     * teardown after the activity closes.
     */
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToWelcomeScreen() {
        rule.onNodeWithText("Import from clipboard").assertExists()
        rule.onNodeWithText("Scan QR code").assertExists()
        // Collects every Text semantics value on screen, flattening the list each node holds, for
        // printing only; nothing is asserted on it.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("Screen texts: " + texts.joinToString(" | "))
        // The relative path resolves against the test's working directory; the target folder must
        // already exist or outputStream throws, and each run overwrites the file.
        val file = File("target/start-screen.png")
        // The quality value of 100 has no effect for PNG, which is lossless.
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    @Test
    fun drawerOpensAbout() {
        rule.onNodeWithContentDescription("Open menu").performClick()
        // Scrolls first so the click still lands when About lies outside the drawer's visible
        // area.
        rule.onNodeWithText("About").performScrollTo().performClick()
        // Robolectric does not launch the started activity; the intent is read back from the
        // shadow's queue and only its component class is compared.
        val next = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component?.className)
    }
}
