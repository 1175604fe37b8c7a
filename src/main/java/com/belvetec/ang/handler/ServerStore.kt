package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import org.json.JSONArray
import org.json.JSONObject

/** One stored server; delay is the last test in ms (null: untested, negative: failed). */
data class ServerItem(val guid: String, val groupId: String, val profile: ProfileItem, val delay: Long? = null)

/** Servers, subscription groups and the selection, kept in the app's preferences as JSON. */
class ServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("briz_servers", Context.MODE_PRIVATE)

    fun servers(): List<ServerItem> = objects("servers").mapNotNull { o ->
        ShareLinks.parse(o.getString("link"))?.let {
            ServerItem(o.getString("guid"), o.getString("group"), it, if (o.has("delay")) o.getLong("delay") else null)
        }
    }

    fun saveServers(servers: List<ServerItem>) = save("servers", servers.map {
        JSONObject().put("guid", it.guid).put("group", it.groupId).put("link", ShareLinks.format(it.profile))
            .put("delay", it.delay)
    })

    /** The subscription groups (the default group is not stored). */
    fun subscriptions(): List<GroupMapItem> = objects("groups").map { o ->
        val usage = o.optJSONObject("usage")?.let {
            SubscriptionUsageInfo(it.getLong("upload"), it.getLong("download"), it.getLong("total"), it.getLong("expire"))
        }
        GroupMapItem(o.getString("id"), o.getString("remarks"), usage, o.getString("url"))
    }

    fun saveSubscriptions(groups: List<GroupMapItem>) = save("groups", groups.map { g ->
        JSONObject().put("id", g.id).put("remarks", g.remarks).put("url", g.url).put("usage", g.usageInfo?.let {
            JSONObject().put("upload", it.upload).put("download", it.download).put("total", it.total).put("expire", it.expire)
        })
    })

    var selectedGuid: String?
        get() = prefs.getString("selected", null)
        set(value) = prefs.edit().putString("selected", value).apply()

    fun selectedServer(): ServerItem? = selectedGuid?.let { guid -> servers().firstOrNull { it.guid == guid } }

    private fun objects(key: String): List<JSONObject> {
        val array = JSONArray(prefs.getString(key, "[]"))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun save(key: String, items: List<JSONObject>) = prefs.edit().putString(key, JSONArray(items).toString()).apply()
}
