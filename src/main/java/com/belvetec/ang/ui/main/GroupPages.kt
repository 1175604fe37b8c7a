/*
 * Shows the main screen's servers one group at a time. A tab row names each group with its server
 * count, and each group gets a page with a header and server rows, laid out as a list or as a
 * two-column grid. Tabs and pages read the per-group StateFlows of MainViewModel, so counts and
 * rows follow the search filter. Scroll positions live in maps owned by the caller and keyed by
 * group id, so a page that returns to composition resumes where it was. Row actions only report
 * the server's guid and profile through callbacks; nothing here changes data.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.ServerItem
import com.belvetec.ang.ui.compose.GlyphButton

/** One tab per group, with its server count. */
@Composable
fun GroupTabBar(groups: List<com.belvetec.ang.dto.GroupMapItem>, selectedIndex: Int, model: MainViewModel, onSelect: (Int) -> Unit) {
    PrimaryScrollableTabRow(selectedTabIndex = selectedIndex, containerColor = BrizCard, contentColor = BrizText) {
        groups.forEachIndexed { index, group ->
            val count = model.serverGroupState(group.id).collectAsStateWithLifecycle().value.servers.size
            Tab(selected = index == selectedIndex, onClick = { onSelect(index) },
                text = { Text("${group.remarks} ($count)") })
        }
    }
}

/** A group's servers, one or two columns, its usage and portal link on top. */
@Composable
fun GroupPagerPage(
    groupId: String,
    model: MainViewModel,
    selectedGuid: String?,
    locateTarget: LocateTarget?,
    doubleColumnDisplay: Boolean,
    searchQuery: String,
    listStates: SnapshotStateMap<String, LazyListState>,
    gridStates: SnapshotStateMap<String, LazyGridState>,
    onSelect: (String) -> Unit,
    onEdit: (String, ProfileItem) -> Unit,
    onShare: (String, ProfileItem) -> Unit,
    onShareQr: (String, ProfileItem) -> Unit,
    onRemove: (String, String) -> Unit,
    usageInfo: SubscriptionUsageInfo?,
    subscriptionRemarks: String,
    onOpenPortal: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // The model already filters by the search query; the query only keys the list's scroll reset.
    val servers = model.serverGroupState(groupId).collectAsStateWithLifecycle().value.servers
    // A group without a url gives an empty string, and GroupHeader then hides the portal link.
    val portalUrl = model.uiState.collectAsStateWithLifecycle().value.groups.firstOrNull { it.id == groupId }?.url.orEmpty()
    // getOrPut keeps the scroll state in the caller's map, so it outlives this page.
    // remember(groupId) returns the same object across recompositions and picks another one if the
    // page is reused for a different group.
    val listState = remember(groupId) { listStates.getOrPut(groupId) { LazyListState() } }
    val gridState = remember(groupId) { gridStates.getOrPut(groupId) { LazyGridState() } }
    val header: @Composable () -> Unit = { GroupHeader(subscriptionRemarks, usageInfo, portalUrl, onOpenPortal) }
    // The remove callback receives the server's remarks as its display name, next to the guid.
    val row: @Composable (ServerItem) -> Unit = { s ->
        ServerRow(s, s.guid == selectedGuid, { onSelect(s.guid) }, { onEdit(s.guid, s.profile) },
            { onShare(s.guid, s.profile) }, { onShareQr(s.guid, s.profile) }, { onRemove(s.guid, s.profile.remarks) })
    }
    // Locating scrolls to the target row; the header takes the first slot.
    LaunchedEffect(locateTarget, searchQuery) {
        // Scrolling happens only when the target is in this group's filtered list; a target in
        // another group, or one hidden by the search, leaves the page where it is. The effect
        // reads servers as they were when it started.
        val index = servers.indexOfFirst { it.guid == locateTarget?.guid }.takeIf { it >= 0 } ?: return@LaunchedEffect
        // The header holds slot 0 in both layouts, so a target at index 4 is scrolled to item 5.
        if (doubleColumnDisplay) gridState.scrollToItem(index + 1) else listState.scrollToItem(index + 1)
    }
    if (doubleColumnDisplay) {
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), gridState, contentPadding) {
            // In the grid the header spans the full line width, which is both columns.
            item(span = { GridItemSpan(maxLineSpan) }) { header() }
            // Keys are guids, so a row keeps its item identity when the list is re-sorted or
            // filtered.
            items(servers, key = { it.guid }) { row(it) }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize(), listState, contentPadding) {
            item { header() }
            items(servers, key = { it.guid }) { row(it) }
        }
    }
}

/**
 * Header above a group's servers: the subscription name, a traffic line when usage is known, and a
 * tappable portal link when the group has a URL.
 */
@Composable
private fun GroupHeader(remarks: String, usage: SubscriptionUsageInfo?, portalUrl: String, onOpenPortal: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(remarks, color = BrizText, fontSize = 16.sp)
        usage?.let {
            // Traffic used is upload plus download, shown against the total.
            Text(stringResource(R.string.briz_sub_traffic) + ": " + bytes(it.upload + it.download) + " / " +
                bytes(it.total), color = BrizDim, fontSize = 12.sp)
        }
        if (portalUrl.isNotEmpty()) {
            Text(stringResource(R.string.group_open_portal), color = BrizNeon, fontSize = 13.sp,
                modifier = Modifier.clickable { onOpenPortal(portalUrl) }.padding(vertical = 4.dp))
        }
    }
}

/**
 * One server card. The selected card gets a different background and name colour, and tapping
 * anywhere outside the action buttons selects the server.
 */
@Composable
private fun ServerRow(server: ServerItem, selected: Boolean, onSelect: () -> Unit, onEdit: () -> Unit,
                      onShare: () -> Unit, onShareQr: () -> Unit, onRemove: () -> Unit) {
    val (flag, name) = splitFlag(server.profile.remarks)
    // The actions sit on their own line, so that they keep their size in a two-column grid.
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
        .background(if (selected) BrizLine else BrizCard).clickable(onClick = onSelect).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagBadge(flag, 36, selected)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = if (selected) BrizNeon else BrizText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null (not tested) shows nothing, a negative delay shows the failed label, and
                // for example 85 shows "85 ms".
                val delay = server.delay?.let { if (it < 0) stringResource(R.string.status_test_failed) else "$it ms" }.orEmpty()
                Text("${server.profile.protocol} ${server.profile.address}:${server.profile.port} $delay",
                    color = BrizDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The four actions edit, share, show a QR code and remove, each through the callback
        // passed in for this server.
        Row {
            GlyphButton("✎", stringResource(R.string.action_edit), onEdit)
            GlyphButton("⤴", stringResource(R.string.action_share), onShare)
            GlyphButton("▦", stringResource(R.string.share_qrcode), onShareQr)
            GlyphButton("✕", stringResource(R.string.share_remove), onRemove)
        }
    }
}
