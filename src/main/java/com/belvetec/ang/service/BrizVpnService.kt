package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.handler.AppSettings
import com.belvetec.ang.handler.ServerStore
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.InetAddress

/** Whether the VPN runs and the service's last message, and the intents that start and stop it. */
object ServiceManager {
    val running = MutableStateFlow(false)
    val status = MutableStateFlow<String?>(null)

    /** Starts the service on the selected server, or restarts it there when it runs. */
    fun start(context: Context) {
        context.startService(Intent(context, BrizVpnService::class.java).setAction(BrizVpnService.ACTION_START))
    }

    fun stop(context: Context) {
        context.startService(Intent(context, BrizVpnService::class.java).setAction(BrizVpnService.ACTION_STOP))
    }
}

class BrizVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            stopSelf()
            return START_NOT_STICKY
        }
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        stopVpn()
        val server = ServerStore(this).selectedServer()
            ?: return report(false, getString(R.string.toast_no_server_selected))
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.10.14.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        AppSettings.perAppPackages(this).forEach { runCatching { builder.addAllowedApplication(it) } }
        val fd = builder.establish() ?: return report(false, getString(R.string.status_tun_failed))
        tun = fd
        if (CoreNativeManager.startCore(server.profile, fd.fd)) {
            report(true, getString(R.string.status_connected, server.profile.remarks))
        } else {
            stopVpn()
            report(false, getString(R.string.status_core_failed))
        }
    }

    private fun stopVpn() {
        CoreNativeManager.stopCore()
        tun?.close()
        tun = null
        report(false, null)
    }

    private fun report(running: Boolean, message: String?) {
        ServiceManager.running.value = running
        ServiceManager.status.value = message
    }

    override fun onRevoke() {
        stopVpn()
        stopSelf()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.belvetec.ang.action.START"
        const val ACTION_STOP = "com.belvetec.ang.action.STOP"
    }
}
