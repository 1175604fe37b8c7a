package com.belvetec.ang.core

import com.belvetec.ang.dto.entities.ProfileItem
import org.json.JSONObject
import proxycore.ProxyCore

/** The app's bridge to the proxy core. */
object CoreNativeManager {
    fun getLibVersion(): String = ProxyCore.version()

    /** The core's config for one server: protocol, address, port, credentials and the link's parameters. */
    fun buildConfig(profile: ProfileItem): String = JSONObject()
        .put("protocol", profile.protocol)
        .put("address", profile.address)
        .put("port", profile.port)
        .put("credential", profile.credential)
        .put("params", JSONObject(profile.params))
        .toString()

    fun startCore(profile: ProfileItem, tunFd: Int): Boolean = ProxyCore.start(buildConfig(profile), tunFd)

    fun stopCore() = ProxyCore.stop()

    fun isRunning(): Boolean = ProxyCore.isRunning()

    /** Delay in ms of a request to url through the server, or -1. */
    fun measureDelay(profile: ProfileItem, url: String): Long = ProxyCore.measureDelay(buildConfig(profile), url)

    /** Delay in ms of a request to url through the running core, or -1. */
    fun measureCurrentDelay(url: String): Long = ProxyCore.measureOutboundDelay(url)
}
