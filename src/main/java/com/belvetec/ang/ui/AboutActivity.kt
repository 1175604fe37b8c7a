package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.util.Utils

class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                AboutScreen(
                    onBackClick = { finish() },
                    onTranslatorsClick = { Utils.openUri(this, "https://source.example/vpn-android/translations") },
                )
            }
        }
    }
}

@Composable
fun AboutScreen(
    onBackClick: () -> Unit,
    onTranslatorsClick: () -> Unit,
) {
    val context = LocalContext.current
    // Plain remember keeps the flag across recompositions but not across a configuration change,
    // so an open license dialog closes on rotation.
    var showLicense by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition, so getLibVersion is called each time, giving "v1.0.0 (<lib
    // version>)".
    val versionText = "v1.0.0 (${CoreNativeManager.getLibVersion()})"
    val applicationId = "com.example.vpnapp"

    // Zero content insets keep Scaffold from adding system-bar padding to innerPadding. The bottom
    // inset comes from NavigationBarsSpacer inside the scrolling column instead.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_about),
                onBackClick = onBackClick,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // remember(context) keeps the click lambda stable between recompositions and builds a
            // new one only when the context changes.
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_source_code_24dp),
                text = stringResource(R.string.title_source_code),
                onClick = remember(context) { { Utils.openUri(context, "https://source.example/vpn-android") } },
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_source_code_24dp),
                text = stringResource(R.string.title_based_on),
                onClick = remember(context) { { Utils.openUri(context, "https://github.com/2dust/v2rayNG") } },
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.license_24px),
                text = stringResource(R.string.title_oss_license),
                onClick = remember { { showLicense = true } },
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_translate_24dp),
                text = stringResource(R.string.title_translators),
                onClick = onTranslatorsClick,
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_feedback_24dp),
                text = stringResource(R.string.title_pref_feedback),
                onClick = remember(context) { { Utils.openUri(context, "https://chat.example/support-bot?start=support") } },
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_telegram_24dp),
                text = stringResource(R.string.title_tg_channel),
                onClick = remember(context) { { Utils.openUri(context, "https://chat.example/support-bot") } },
            )
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_privacy_24dp),
                text = stringResource(R.string.title_privacy_policy),
                onClick = remember(context) { { Utils.openUri(context, "https://vpn.example/privacy.html") } },
            )
            VersionInfoBlock(
                versionText = versionText,
                applicationId = applicationId,
            )

            // This sits last inside the scrolling column, so the final row can scroll clear of the
            // navigation bar.
            NavigationBarsSpacer()
        }
    }

    // Open source license dialog
    if (showLicense) {
        // Back press, outside tap and OK all just clear the flag, so every way out has the same
        // effect.
        val onDismiss = remember { { showLicense = false } }
        val onConfirm = remember { { showLicense = false } }
        // The dialog shows only while showLicense is true and draws in its own window, not inside
        // the Scaffold layout.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            modifier = Modifier.padding(bottom = 60.dp),
            title = {
                Text(stringResource(R.string.title_oss_license))
            },
            text = {
                Text(stringResource(R.string.oss_licenses))
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}
