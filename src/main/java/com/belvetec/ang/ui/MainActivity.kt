package com.belvetec.ang.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvetec.ang.R
import com.belvetec.ang.service.ServiceManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainDestination
import com.belvetec.ang.ui.main.MainScreen
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.main.ServerEditScreen
import com.belvetec.ang.util.Utils

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()
    private var editGuid by mutableStateOf<String?>(null)

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) ServiceManager.start(this)
    }
    private val scanQRCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("SCAN_RESULT")?.let { mainViewModel.importBatchConfig(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                val editing = editGuid?.let { mainViewModel.server(it) }
                if (editing == null) MainScreen(mainViewModel, ::onAction, ::onNavigate)
                else ServerEditScreen(
                    profile = editing.profile,
                    onSave = { link -> mainViewModel.updateServer(editing.guid, link); editGuid = null },
                    onBack = { editGuid = null },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.reloadSettings()
    }

    private fun onAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService ->
                if (mainViewModel.uiState.value.isRunning) ServiceManager.stop(this) else startService()
            MainAction.RestartService -> startService()
            MainAction.ImportQRcode -> try {
                scanQRCode.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.toast_no_scanner, Toast.LENGTH_SHORT).show()
            }
            is MainAction.EditServer -> editGuid = action.guid
            is MainAction.OpenSubscriptionLink -> Utils.openUri(this, action.url)
            else -> mainViewModel.onAction(action)
        }
    }

    /** Asks the user's VPN consent when the system wants it, then starts the service. */
    private fun startService() {
        if (mainViewModel.uiState.value.selectedGuid == null) {
            Toast.makeText(this, R.string.toast_no_server_selected, Toast.LENGTH_SHORT).show()
            return
        }
        VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: ServiceManager.start(this)
    }

    private fun onNavigate(destination: MainDestination) {
        when (destination) {
            MainDestination.About -> startActivity(Intent(this, AboutActivity::class.java))
            MainDestination.Settings -> startActivity(Intent(this, SettingsActivity::class.java))
            MainDestination.PerAppProxy -> startActivity(Intent(this, PerAppProxyActivity::class.java))
            MainDestination.Support -> Utils.openUri(this, "https://chat.example/support-bot?start=support")
            MainDestination.Cabinet -> Utils.openUri(this, "https://t.me/example_bot")
            MainDestination.CheckUpdate -> Utils.openUri(this, "https://source.example/vpn-android/releases")
        }
    }
}
