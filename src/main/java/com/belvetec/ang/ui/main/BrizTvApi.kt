/*
 * Runs a TV pairing flow over HTTP: newCode opens a session, then poll is called with its token
 * until it returns a subscription URL. Both send a JSON POST through post on the IO dispatcher.
 */
package com.belvetec.ang.ui.main

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// Client for the backend TV-pairing endpoints.
internal object BrizTvApi {
    private val json = "application/json".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * This is a getter, so the system property is read on every call. The path is appended
     * directly, so the base must end with a slash.
     */
    private val API get() = System.getProperty("briz.tv.api", "https://tvpair.example/api/tv/")

    private fun post(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(API + path)
            .post(body.toString().toRequestBody(json))
            .build()
        // use closes the response even when a non-2xx status throws IllegalStateException carrying
        // the code.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            return JSONObject(text)
        }
    }

    /** Creates a pairing session: code, token, URL and expiry in seconds. */
    suspend fun newCode(): Code = withContext(Dispatchers.IO) {
        val r = post("new", JSONObject())
        Code(
            code = r.getString("code"),
            token = r.getString("token"),
            url = r.getString("url"),
            expiresIn = r.optInt("expires_in", 600),
        )
    }

    /** Returns the sub url once paired, "" while waiting, null for any other status. */
    suspend fun poll(token: String): String? = withContext(Dispatchers.IO) {
        val r = post("poll", JSONObject().put("token", token))
        // A missing status becomes "", which leads to null.
        when (r.optString("status")) {
            "ok" -> r.getString("sub_url")
            "wait" -> ""
            else -> null
        }
    }

    data class Code(val code: String, val token: String, val url: String, val expiresIn: Int)
}
