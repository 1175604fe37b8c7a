/*
 * Holds the main screen's state: the full server list, the search query, filtered flows per group,
 * the selection and the service status. Every change to the servers goes through saveServers,
 * which writes to ServerStore, publishes the list, repairs the selection and rebuilds the group
 * list. The UI sends MainAction values to onAction. Longer jobs such as subscription fetches and
 * delay tests run in viewModelScope, do their network work on Dispatchers.IO and toggle isLoading.
 * Running state and status are copied from ServiceManager for the whole life of the model.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.AppSettings
import com.belvetec.ang.handler.ServerItem
import com.belvetec.ang.handler.ServerStore
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.service.ServiceManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * Group id for servers imported one by one; the group is listed only while it holds at least one
 * server.
 */
const val DEFAULT_GROUP_ID = "__default_subscription__"

/**
 * seq comes from System.nanoTime, so locating the same guid twice still gives a new value and
 * restarts the scroll effect in GroupPagerPage.
 */
data class LocateTarget(val guid: String, val seq: Long)

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGuid: String? = null,
    val selectedGroupId: String? = null,
    val isRunning: Boolean = false,
    val status: String? = null,
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = false,
    val shareQRCodeBitmap: Bitmap? = null,
    val locateTarget: LocateTarget? = null,
)

data class ServerGroupState(val servers: List<ServerItem> = emptyList())

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context get() = getApplication()
    private val store = ServerStore(application)
    private val servers = MutableStateFlow(store.servers())
    /**
     * One query shared by every group's filtered flow; an empty string matches every server.
     */
    private val query = MutableStateFlow("")
    /**
     * One flow per group id, created on first request and reused after that.
     */
    private val groupStates = mutableMapOf<String, StateFlow<ServerGroupState>>()
    private val _uiState = MutableStateFlow(MainUiState(selectedGuid = store.selectedGuid))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Groups are built from the stored servers before settings load. The collector below keeps
     * isRunning and status in step with ServiceManager until the model is cleared.
     */
    init {
        refreshGroups()
        reloadSettings()
        viewModelScope.launch {
            combine(ServiceManager.running, ServiceManager.status) { running, status -> running to status }
                .collect { (running, status) -> _uiState.update { it.copy(isRunning = running, status = status) } }
        }
    }

    /** The servers of one group that match the search. */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupState> = groupStates.getOrPut(groupId) {
        // Keeps the servers of this group whose remarks contain the query, ignoring case; for
        // example "de" matches "Germany DE".
        val filter = { list: List<ServerItem>, q: String ->
            ServerGroupState(list.filter { it.groupId == groupId && it.profile.remarks.contains(q, ignoreCase = true) })
        }
        // Started eagerly, with an initial value filtered from the current list, so the first
        // collector sees the real rows instead of an empty list.
        combine(servers, query, filter).stateIn(viewModelScope, SharingStarted.Eagerly, filter(servers.value, query.value))
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is removed.
     */
    fun formatStatus(status: String?): String = status?.trim().orEmpty()

    fun reloadSettings() {
        val prefs = AppSettings.prefs(context)
        _uiState.update {
            // Both settings default to false when they have never been stored.
            it.copy(confirmRemove = prefs.getBoolean(AppSettings.CONFIRM_REMOVE, false),
                doubleColumnDisplay = prefs.getBoolean(AppSettings.DOUBLE_COLUMN, false))
        }
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.ImportBatchConfig -> importBatchConfig(action.text)
            // Only the clipboard's first item is read, coerced to text. An empty clipboard gives
            // an empty string, which is handled like any other empty import.
            MainAction.ImportClipboard -> importBatchConfig(clipboard().primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty())
            is MainAction.SelectServer -> selectServer(action.guid)
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupId = action.groupId) }
            is MainAction.Search -> query.value = action.query
            is MainAction.RemoveServer -> saveServers(servers.value.filterNot { it.guid == action.guid })
            // Removes only the current group's servers; other groups are kept.
            MainAction.RemoveAllServers -> saveServers(servers.value.filterNot { it.groupId == currentGroupId() })
            MainAction.RemoveDuplicateServers -> {
                val seen = mutableSetOf<Any>()
                // The first server with a given profile stays and later ones are dropped. Remarks
                // are blanked before comparing, so entries that differ only in name count as
                // duplicates. Servers of other groups always pass.
                saveServers(servers.value.filter { it.groupId != currentGroupId() || seen.add(it.profile.copy(remarks = "")) })
            }
            MainAction.RemoveInvalidServers ->
                saveServers(servers.value.filterNot { it.groupId == currentGroupId() && (it.delay ?: 0) < 0 })
            MainAction.ExportAll -> {
                // Exports every server of every group, one link per line, not only the current
                // group.
                clipboard().setPrimaryClip(ClipData.newPlainText("links", servers.value.joinToString("\n") { ShareLinks.format(it.profile) }))
                toast(R.string.toast_exported)
            }
            MainAction.LocateSelectedServer -> _uiState.value.selectedGuid?.let { guid ->
                _uiState.update { it.copy(locateTarget = LocateTarget(guid, System.nanoTime())) }
            }
            MainAction.SortByTestResults -> {
                val (group, others) = servers.value.partition { it.groupId == currentGroupId() }
                // Failed and untested servers sort last. Delays [120, -1, null, 40] become [40,
                // 120, -1, null], and the stable sort keeps the last two in their original order.
                // The sorted group is moved after all other servers.
                saveServers(others + group.sortedBy { it.delay?.takeIf { d -> d >= 0 } ?: Long.MAX_VALUE })
            }
            MainAction.TestAllServers -> testServers { tcpDelay(it) }
            MainAction.TestRealAllServers -> testServers { CoreNativeManager.measureDelay(it.profile, AppSettings.delayTestUrl(context)) }
            MainAction.TestCurrentServer -> viewModelScope.launch {
                val delay = withContext(Dispatchers.IO) { CoreNativeManager.measureCurrentDelay(AppSettings.delayTestUrl(context)) }
                // The result goes into ServiceManager.status, which the collector in init copies
                // into uiState.status.
                ServiceManager.status.value = if (delay >= 0) context.getString(R.string.status_delay, delay)
                    else context.getString(R.string.status_test_failed)
            }
            // Only stored subscriptions are fetched; the default group of single imports has
            // nothing to fetch.
            MainAction.UpdateSubscriptions -> updateSubscriptions(store.subscriptions().map { it.id })
            is MainAction.UpdateGroupSubscription -> updateSubscriptions(listOf(action.groupId))
            is MainAction.ShareToClipboard -> server(action.guid)?.let {
                clipboard().setPrimaryClip(ClipData.newPlainText("link", ShareLinks.format(it.profile)))
                toast(R.string.toast_copied)
            }
            is MainAction.ShareQRCode -> server(action.guid)?.let { s ->
                _uiState.update { it.copy(shareQRCodeBitmap = qrCode(ShareLinks.format(s.profile))) }
            }
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            else -> Unit
        }
    }

    fun importBatchConfig(text: String) {
        val lines = ShareLinks.lines(text)
        val urls = lines.filter(ShareLinks::isSubscription)
        val profiles = lines.mapNotNull(ShareLinks::parse)
        // Text with neither a profile nor a subscription URL only shows a toast.
        if (urls.isEmpty() && profiles.isEmpty()) return toast(R.string.toast_none_data)
        // Each parsed profile gets a new guid in the default group, so importing the same link
        // twice adds it twice.
        saveServers(servers.value + profiles.map { ServerItem(UUID.randomUUID().toString(), DEFAULT_GROUP_ID, it) })
        // A URL equal to a stored subscription's URL reuses that id, so importing it again
        // refreshes it instead of adding a copy. A new subscription is named by the URL's host, or
        // by the whole URL when it has no host.
        val ids = urls.map { url ->
            store.subscriptions().firstOrNull { it.url == url }?.id ?: UUID.randomUUID().toString().also { id ->
                store.saveSubscriptions(store.subscriptions() + GroupMapItem(id, android.net.Uri.parse(url).host ?: url, null, url))
            }
        }
        // saveServers refreshed the groups before the new subscriptions were stored, so they are
        // added to the group list here.
        refreshGroups()
        if (profiles.isNotEmpty()) toast(R.string.toast_imported, profiles.size)
        // Both new and already known subscriptions in the text are fetched now.
        updateSubscriptions(ids)
    }

    /** Saves a server's edited share link in place, under the same guid. */
    fun updateServer(guid: String, link: String) {
        // A link that cannot be parsed shows a toast and leaves the list unchanged.
        val profile = ShareLinks.parse(link.trim()) ?: return toast(R.string.toast_none_data)
        // The old delay is cleared because it measured the previous address.
        saveServers(servers.value.map { if (it.guid == guid) it.copy(profile = profile, delay = null) else it })
    }

    fun server(guid: String): ServerItem? = servers.value.firstOrNull { it.guid == guid }

    private fun selectServer(guid: String) {
        // An unknown guid is ignored. Selecting a server also switches the current group to that
        // server's group.
        val server = server(guid) ?: return
        store.selectedGuid = guid
        _uiState.update { it.copy(selectedGuid = guid, selectedGroupId = server.groupId) }
        // While the service runs, start is called again after the new selection is stored.
        if (_uiState.value.isRunning) ServiceManager.start(context)
    }

    /**
     * Uses the selected group if it still exists, otherwise the first group. With groups [A, B]
     * and a selected group that has been removed, A is used.
     */
    private fun currentGroupId(): String? =
        _uiState.value.selectedGroupId?.takeIf { id -> _uiState.value.groups.any { it.id == id } }
            ?: _uiState.value.groups.firstOrNull()?.id

    private fun updateSubscriptions(ids: List<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // Subscriptions are fetched one after another; isLoading stays true until the last one
            // is done, failures included.
            _isLoading.value = true
            for (id in ids) {
                val group = store.subscriptions().firstOrNull { it.id == id } ?: continue
                // runCatching turns any fetch error into a failure result, which shows a toast
                // with the group's name and leaves its servers untouched.
                val result = withContext(Dispatchers.IO) { runCatching { SubscriptionUpdater.fetch(group.url) } }
                result.onFailure { toast(R.string.toast_subscription_failed, group.remarks) }
                result.onSuccess { r ->
                    val old = servers.value.filter { it.groupId == id }.toMutableList()
                    // A fetched profile equal to an existing one reuses that ServerItem, so its
                    // guid, selection and delay survive. Removing the match from old means two
                    // equal fetched profiles reuse at most one item; the other gets a new guid.
                    val fresh = r.profiles.map { p ->
                        old.firstOrNull { it.profile == p }?.also { old.remove(it) } ?: ServerItem(UUID.randomUUID().toString(), id, p)
                    }
                    store.saveSubscriptions(store.subscriptions().map { if (it.id == id) it.copy(usageInfo = r.usage) else it })
                    // The group's servers are replaced by the fetched set and placed after all
                    // other servers.
                    saveServers(servers.value.filterNot { it.groupId == id } + fresh)
                }
            }
            _isLoading.value = false
        }
    }

    private fun testServers(measure: (ServerItem) -> Long) {
        // The group is read before the coroutine starts, so switching tabs during a test does not
        // change which servers are measured.
        val group = currentGroupId()
        viewModelScope.launch {
            _isLoading.value = true
            val results = withContext(Dispatchers.IO) {
                // Every server is measured in its own async on the IO dispatcher, so the
                // measurements run in parallel. Each measure call blocks its thread, for tcpDelay
                // for up to 3 seconds.
                servers.value.filter { it.groupId == group }.map { async { it.guid to measure(it) } }.awaitAll().toMap()
            }
            // The results are merged into the list as it is now, so servers removed during the
            // test stay removed and servers that were not measured keep their old delay.
            saveServers(servers.value.map { s -> results[s.guid]?.let { s.copy(delay = it) } ?: s })
            _isLoading.value = false
        }
    }

    private fun tcpDelay(server: ServerItem): Long = try {
        val start = System.nanoTime()
        // Connects with a 3000 ms timeout. 45_300_000 ns elapsed gives 45 ms, and any error gives
        // -1, which ServerRow and RemoveInvalidServers treat as a failed test.
        Socket().use { it.connect(InetSocketAddress(server.profile.address, server.profile.port), 3000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1
    }

    private fun saveServers(list: List<ServerItem>) {
        store.saveServers(list)
        servers.value = list
        // When the selected server is gone, the first server is selected, or none when the list is
        // empty; the choice is stored as well.
        if (list.none { it.guid == _uiState.value.selectedGuid }) {
            store.selectedGuid = list.firstOrNull()?.guid
            _uiState.update { it.copy(selectedGuid = store.selectedGuid) }
        }
        // Rebuilt on every save, so the default group appears or disappears as its servers come
        // and go.
        refreshGroups()
    }

    private fun refreshGroups() {
        // The default group comes first, followed by the stored subscriptions in their stored
        // order.
        val manual = if (servers.value.any { it.groupId == DEFAULT_GROUP_ID })
            listOf(GroupMapItem(DEFAULT_GROUP_ID, context.getString(R.string.group_default))) else emptyList()
        _uiState.update { it.copy(groups = manual + store.subscriptions()) }
    }

    private fun qrCode(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        // Pixels are filled row by row: with width 512, index 1025 is x 1, y 2. Set modules become
        // black and all others white.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun clipboard() = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * The string resource is formatted with args, for example the imported count or a group name.
     */
    private fun toast(res: Int, vararg args: Any) = Toast.makeText(context, context.getString(res, *args), Toast.LENGTH_SHORT).show()
}
