/*
 * Tests for the secondary screens, each launched with ActivityScenario while an empty compose rule
 * attaches to whichever activity is showing. Navigation is checked by reading the next started
 * intent from the application shadow rather than following it: activities by component class name,
 * links by data string. Settings and per-app choices are checked by reopening the main screen or
 * reading AppSettings, so they prove the values were stored and not only drawn.
 */
package com.belvetec.ang

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.AppSettings
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's destinations, the Settings and per-app proxy screens, and About's items. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val clean = CleanState()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every use fetches the current application, where Robolectric records started
     * activities.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Removes and returns the next recorded start, so calling it once per click keeps each intent
     * matched to its label.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun drawerDestinationsOpenTheirTargets() {
        ActivityScenario.launch(MainActivity::class.java)
        // Each label maps either to an activity class name or to a link; the assertion tries the
        // component first and falls back to the data string.
        mapOf("Per-app proxy" to PerAppProxyActivity::class.java.name, "Settings" to SettingsActivity::class.java.name,
            "Support" to "https://chat.example/support-bot?start=support", "My account" to "https://t.me/example_bot",
            "Check for updates" to "https://source.example/vpn-android/releases").forEach { (label, target) ->
            rule.onNodeWithContentDescription("Open menu").performClick()
            rule.onNodeWithText(label).performScrollTo().performClick()
            val intent = next()
            assertEquals(target, intent.component?.className ?: intent.dataString)
        }
    }

    @Test
    fun settingReachesMainUiState() {
        ActivityScenario.launch(SettingsActivity::class.java)
        // The assertion expects true, so the option starts off and one click turns it on and
        // stores it for a new main activity to read into its UI state.
        rule.onNodeWithText("Confirm before removing a server").performClick()
        ActivityScenario.launch(MainActivity::class.java).onActivity { assertTrue(it.vm.uiState.value.confirmRemove) }
    }

    @Test
    fun checkedAppIsKept() {
        // A fake launcher entry, so the app list holds exactly one app labelled Browser.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Main" }
            nonLocalizedLabel = "Browser"
        }
        // Registered against the MAIN and LAUNCHER intent, the query for which the package manager
        // shadow will return this entry.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        ActivityScenario.launch(PerAppProxyActivity::class.java)
        rule.onNodeWithText("Browser").performClick()
        // Checking one row stores its package at once, with no save step.
        assertEquals(setOf("org.example.browser"), AppSettings.perAppPackages(app))
    }

    @Test
    fun aboutShowsLicencesVersionAndLinks() {
        val about = ActivityScenario.launch(AboutActivity::class.java)
        // The licences dialog has to be dismissed with OK before the rest of the page can be
        // reached.
        rule.onNodeWithText("Open source licenses").performClick()
        rule.onNodeWithText("Apache License", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("stand-in core", substring = true).performScrollTo().assertExists()
        rule.onNodeWithText("Translators").performClick()
        // Translators opens a link, read back as the intent's data string.
        assertEquals("https://source.example/vpn-android/translations", next().dataString)
        rule.onNodeWithContentDescription("Back").performClick()
        // Back finishes the activity instead of navigating within it.
        about.onActivity { assertTrue(it.isFinishing) }
    }
}
