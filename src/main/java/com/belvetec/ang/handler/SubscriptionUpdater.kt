package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Fetches a subscription: its servers (share links, plain or base64) and its usage header. */
object SubscriptionUpdater {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    class Result(val profiles: List<ProfileItem>, val usage: SubscriptionUsageInfo?)

    fun fetch(url: String): Result {
        val request = Request.Builder().url(url).header("User-Agent", "Briz/1.0").build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val profiles = ShareLinks.lines(resp.body?.string().orEmpty()).mapNotNull(ShareLinks::parse)
            return Result(profiles, SubscriptionUsageInfo.fromHeader(resp.header("subscription-userinfo")))
        }
    }
}
