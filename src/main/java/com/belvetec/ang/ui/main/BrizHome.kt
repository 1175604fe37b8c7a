/*
 * Builds the main home screen in Compose. It picks one subscription group, reads that group's
 * servers from the view model, and shows the selected server, a power button, a status block with
 * a session timer, quick server shortcuts and a subscription strip. Every user intent leaves
 * through the single onAction callback as a MainAction. The screen itself keeps only local UI
 * state: whether the server sheet is open, and a pending-connection flag. That flag and isRunning
 * together produce one PowerState, and both the power image and the status texts render from it.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.util.Utils
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Вынимаем флаг-эмодзи (🇱🇻 …) из начала remarks, если провайдер его добавил. */
internal fun splitFlag(title: String): Pair<String?, String> {
    // Works on code points rather than chars, because each regional indicator symbol lies outside
    // the BMP and takes two UTF-16 units. A flag is therefore exactly two elements of cps.
    val cps = title.trim().codePoints().toArray()
    // Only the first two code points are tested. A title with one indicator or none falls through
    // to a null flag, and the trimmed title becomes the name.
    if (cps.size >= 2 && cps[0] in 0x1F1E6..0x1F1FF && cps[1] in 0x1F1E6..0x1F1FF) {
        val flag = String(cps, 0, 2)
        // Separators are stripped after the flag, with spaces mixed in. For example, "🇱🇻 — | Riga"
        // leaves the name "Riga".
        val name = String(cps, 2, cps.size - 2)
            .trim().trimStart('-', '—', '|', '·', ' ')
        // If nothing remains after the flag, the whole trimmed title, flag included, is used as
        // the name. A non-blank title therefore never yields a blank name.
        return flag to name.ifBlank { title.trim() }
    }
    return null to title.trim()
}

/** Карточка: обрезка по форме, фон и тонкая рамка. */
private fun Modifier.brizCard(shape: Shape): Modifier =
    clip(shape).background(BrizCard).border(BorderStroke(1.dp, BrizLine), shape)

/**
 * Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example, 1536
 * becomes "1.5 KB", while 512 stays "512 B". Values past 1024 TB keep growing in TB, and negative
 * input stays in bytes. The default locale may print a comma as the decimal separator.
 */
internal fun bytes(n: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble(); var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return if (i == 0) "$n B" else String.format(Locale.getDefault(), "%.1f %s", v, units[i])
}

/** Главный экран: карточка сервера, кнопка-облачко, статус, быстрые сервера и подписка. */
@Composable
fun BrizHome(
        contentPadding: PaddingValues,
        mainViewModel: MainViewModel,
        groups: List<GroupMapItem>,
        selectedGuid: String?,
        isRunning: Boolean,
        statusText: String,
        onAction: (MainAction) -> Unit
) {
    // Prefers the first group with usage info, then the first group that is not the default
    // subscription, then the first group. groups.first() throws on an empty list, so callers must
    // pass at least one group.
    val group: GroupMapItem =
            groups.firstOrNull { it.usageInfo != null }
                    ?: groups.firstOrNull { it.id != "__default_subscription__" }
                    ?: groups.first()
    // The server list follows this group's state flow, collected only while the lifecycle is
    // active, and the screen recomposes on each emission.
    val profiles = mainViewModel.serverGroupState(group.id).collectAsStateWithLifecycle().value.servers
    // Guid and remark pairs shared by QuickServers and ServerPicker.
    val servers = profiles.map { it.guid to it.profile.remarks }
    // Null when nothing is selected or the selected guid is not in this group. ServerCard then
    // shows its "none" text.
    val selectedRemark =
            profiles.firstOrNull { it.guid == selectedGuid }?.profile?.remarks
    var showServers by remember { mutableStateOf(false) }

    val isTv = rememberIsTv()
    // Стартовый фокус — на кнопку вкл/выкл (главное действие экрана).
    val powerFocus = remember { FocusRequester() }

    // «Подключается» держится с нажатия включения до смены isRunning
    // или до таймаута ниже.
    var connectPending by remember { mutableStateOf(false) }
    // Keyed on isRunning, so any change clears the pending flag, whether the service started or
    // stopped. On first composition it only writes false again.
    LaunchedEffect(isRunning) {
        connectPending = false
    }

    // Таймаут ожидания подключения: 20с.
    LaunchedEffect(connectPending) {
        // Re-keyed whenever connectPending changes, so clearing the flag early cancels this delay.
        // If isRunning never flips, the flag drops after 20 s and the state falls back to Off.
        if (connectPending) {
            delay(20_000)
            connectPending = false
        }
    }
    // isRunning takes priority: a running service shows On even while a connect is still marked
    // pending.
    val powerState =
            when {
                isRunning -> PowerState.On
                connectPending -> PowerState.Connecting
                else -> PowerState.Off
            }
    // Кнопка и включает, и выключает; «подключается» ставится только при включении.
    val toggle = {
        if (!isRunning) connectPending = true
        onAction(MainAction.ToggleService)
    }

    // isTv comes from rememberIsTv. Both branches show the same blocks and differ in layout and
    // focus handling.
    if (isTv) {
        // TV-макет под пульт: данные слева, облачко справа. Колонка прокручивается,
        // фокус стартует на кнопке.
        Row(modifier = Modifier.fillMaxSize().background(BrizNight).padding(contentPadding)
            .padding(horizontal = 48.dp, vertical = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight()
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start) {
                ServerCard(selectedRemark) { showServers = true }
                Status(powerState, isRunning, statusText) { onAction(MainAction.TestCurrentServer) }
                QuickServers(servers, selectedGuid,
                    onPick = { onAction(MainAction.SelectServer(it)) },
                    onAll = { showServers = true })
                val addLabel = stringResource(
                    if (isTv) R.string.briz_tv_add else R.string.briz_paste_link)
                SubscriptionStrip(group, addLabel) { onAction(
                    if (isTv) MainAction.TvLink else MainAction.ImportClipboard) }
            }
            // With weight 1f on both children, the data column and the power button each take half
            // of the row width.
            PowerCloud(powerState, powerFocus, toggle, Modifier.weight(1f))
        }
        // Keyed on Unit, so focus is requested once when this branch enters composition.
        // runCatching absorbs the exception requestFocus throws if the requester is not yet
        // attached.
        LaunchedEffect(Unit) { runCatching { powerFocus.requestFocus() } }
    } else {
        Column(modifier = Modifier.fillMaxSize().background(BrizNight).padding(contentPadding)
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            ServerCard(selectedRemark) { showServers = true }
            // The power button is placed at 82% of the column width; PowerCloud also caps it at
            // 420 dp.
            PowerCloud(powerState, powerFocus, toggle, Modifier.fillMaxWidth(0.82f))
            Status(powerState, isRunning, statusText) { onAction(MainAction.TestCurrentServer) }
            QuickServers(servers, selectedGuid,
                onPick = { onAction(MainAction.SelectServer(it)) },
                onAll = { showServers = true })
            // The label and the action both switch on isTv: a TV link entry versus a clipboard
            // import.
            val addLabel = stringResource(
                if (isTv) R.string.briz_tv_add else R.string.briz_paste_link)
            SubscriptionStrip(group, addLabel) { onAction(
                if (isTv) MainAction.TvLink else MainAction.ImportClipboard) }
            // Pads the end of the scroll content by the navigation bar height, so the last row is
            // not hidden behind it.
            Spacer(Modifier.navigationBarsPadding())
        }
    }

    // The sheet is composed outside both layouts, so it works in either mode. Picking a server
    // closes the sheet before dispatching, while refreshing leaves it open.
    if (showServers) {
        ServerPicker(servers, selectedGuid,
            onRefresh = { onAction(MainAction.UpdateGroupSubscription(group.id)) },
            onPick = { showServers = false; onAction(MainAction.SelectServer(it)) },
            onDismiss = { showServers = false })
    }

}

/** Карточка выбранного сервера: флаг + имя; тап открывает полный список. */
@Composable
private fun ServerCard(remark: String?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // A null or blank remark shows the "none" string with a null flag, which makes FlagBadge draw
    // the logo.
    val (flag, name) = if (remark.isNullOrBlank()) null to stringResource(R.string.briz_server_none)
        else splitFlag(remark)
    // Padding comes after clickable, so the whole card, padding included, responds to taps.
    Row(modifier = Modifier.tvFocus(shape).widthIn(max = 520.dp).fillMaxWidth()
        .brizCard(shape).clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        FlagBadge(flag)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = BrizText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stringResource(R.string.briz_server_hint),
                color = BrizDim, fontSize = 13.sp, maxLines = 1)
        }
        Icon(painterResource(R.drawable.ic_briz_chevron_24dp),
            contentDescription = null, tint = BrizDim)
    }
}

/** Широкое неоновое облачко — бренд. Тап делает то же, что кнопка сервиса. */
@Composable
private fun PowerCloud(state: PowerState, focus: FocusRequester, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(36.dp)
    val desc = stringResource(R.string.briz_power_desc)
    // The focusRequester lets BrizHome move focus here. indication = null removes the press
    // ripple. Because the image inside has no description, the semantics block gives the box its
    // spoken label.
    Box(modifier = modifier.focusRequester(focus).tvFocus(shape).widthIn(max = 420.dp)
        .aspectRatio(1.25f).clip(shape).clickable(
            interactionSource = remember { MutableInteractionSource() }, indication = null,
            role = Role.Button, onClick = onClick)
        .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center) {
        // Fades over 450 ms between the three images whenever the state changes.
        Crossfade(state, animationSpec = tween(450), label = "briz-power") {
            val res = when (it) {
                PowerState.On -> R.drawable.briz_cloud_on
                PowerState.Connecting -> R.drawable.briz_cloud_connecting
                PowerState.Off -> R.drawable.briz_cloud_off
            }
            Image(painter = painterResource(res), contentDescription = null,
                modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Крупный статус + живой таймер сессии + затухший вывод сервиса (тап — проба связи). */
@Composable
private fun Status(state: PowerState, running: Boolean, text: String, onTest: () -> Unit) {
    // since = 0 means "not timing". now is refreshed by the loop below, which drives recomposition
    // once a second.
    val since = remember { mutableLongStateOf(0L) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarting on each change of running resets the start time. The timer therefore counts from
    // when this composable saw the service run, and the restart cancels the ticking loop when
    // running turns false.
    LaunchedEffect(running) {
        since.longValue = if (running) System.currentTimeMillis() else 0L
        while (running) { now.longValue = System.currentTimeMillis(); delay(1000) }
    }
    // coerceAtLeast(0) prevents a negative time if the clock moves backwards.
    val sec = if (since.longValue == 0L) 0L else ((now.longValue - since.longValue) / 1000).coerceAtLeast(0)
    // Locale.US keeps ASCII digits. Hours are not wrapped, so 3725 s shows 01:02:05 and 100 h
    // shows three hour digits.
    val timer = String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60)

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(when (state) {
            PowerState.On -> R.string.briz_state_on
            PowerState.Connecting -> R.string.briz_state_connecting
            PowerState.Off -> R.string.briz_state_off
        }), color = if (state == PowerState.On) BrizNeon else BrizText,
            fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(timer, color = BrizDim, fontSize = 17.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(when (state) {
            PowerState.On -> R.string.briz_hint_on
            PowerState.Connecting -> R.string.briz_hint_connecting
            PowerState.Off -> R.string.briz_hint_off
        }), color = BrizDim, fontSize = 14.sp, textAlign = TextAlign.Center)
        // Service output appears only while running and when not blank. Tapping it triggers the
        // current-server test.
        if (running && text.isNotBlank()) {
            Text(text, color = BrizDim, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onTest)
                    .padding(6.dp))
        }
    }
}

/** Быстрые сервера с флагами + вход в полный список. */
@Composable
private fun QuickServers(servers: List<Pair<String, String>>, selected: String?,
                         onPick: (String) -> Unit, onAll: () -> Unit) {
    // With no servers, nothing is drawn, including the "all servers" button.
    if (servers.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Shows the first four servers in list order, as flags only. A remark without a flag shows
        // the logo badge, and the full remark is still read out through semantics.
        for ((guid, remark) in servers.take(4)) {
            val (flag, _) = splitFlag(remark)
            val active = guid == selected
            Box(modifier = Modifier.tvFocus(CircleShape).clip(CircleShape)
                .clickable { onPick(guid) }.semantics { contentDescription = remark },
                contentAlignment = Alignment.TopStart) {
                FlagBadge(flag, size = 48, highlighted = active)
            }
        }
        val all = stringResource(R.string.briz_all_servers)
        Box(modifier = Modifier.tvFocus(CircleShape).size(48.dp).clip(CircleShape)
            .background(BrizTile).border(BorderStroke(1.dp, BrizLine), CircleShape)
            .clickable(onClick = onAll).semantics { contentDescription = all },
            contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_briz_grid_24dp), contentDescription = null,
                tint = BrizDim)
        }
    }
}

/** Статус трафика подписки + кнопка продления. */
@Composable
private fun SubscriptionStrip(group: GroupMapItem, addLabel: String, onAdd: () -> Unit) {
    val context = LocalContext.current
    val usage: SubscriptionUsageInfo? = group.usageInfo
    // Expiry is compared in seconds: 0 means no expiry, and a past value means inactive. Otherwise
    // the value is converted to milliseconds and shown as a long-format date in the default
    // locale.
    val nowSec = System.currentTimeMillis() / 1000
    val title = when {
        usage == null -> stringResource(R.string.briz_sub_none)
        usage.expire == 0L -> stringResource(R.string.briz_sub_forever)
        usage.expire < nowSec -> stringResource(R.string.briz_sub_inactive)
        else -> {
            val date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                .format(Date(usage.expire * 1000))
            stringResource(R.string.briz_sub_until, date)
        }
    }
    val shape = RoundedCornerShape(16.dp)
    Column(modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().brizCard(shape)
            .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = BrizText, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The traffic line appears only when a positive total is known. Usage is upload
                // plus download, each formatted with bytes.
                if (usage != null && usage.total > 0) {
                    val used = usage.upload + usage.download
                    val traffic = stringResource(R.string.briz_sub_traffic) + ": " +
                        bytes(used) + " / " + bytes(usage.total)
                    Text(traffic, color = BrizDim, fontSize = 12.sp)
                }
            }
            // Opens a fixed external URI through Utils.openUri, using the current context.
            Text(stringResource(R.string.briz_sub_renew),
                color = BrizNeon, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.tvFocus(RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp))
                    .clickable { Utils.openUri(context,
                        "https://t.me/SampleSupportDesk?start=renew") }
                    .padding(horizontal = 12.dp, vertical = 10.dp))
        }
        // Добавление подписки: вставка ссылки или TV-ссылка, фокусабельно для пульта.
        Row(modifier = Modifier.padding(top = 6.dp).tvFocus(RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp)).clickable(onClick = onAdd)
            .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_briz_paste_24dp), contentDescription = null,
                modifier = Modifier.size(16.dp), tint = BrizDim)
            Spacer(Modifier.width(6.dp))
            Text(addLabel, color = BrizDim, fontSize = 13.sp)
        }
    }
}

/** Полный список серверов + обновление подписки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerPicker(servers: List<Pair<String, String>>, selected: String?,
                         onRefresh: () -> Unit, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Dismissing the sheet only reports through onDismiss; BrizHome then clears showServers to
    // remove it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrizCard) {
        Row(Modifier.padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.briz_pick_server), fontSize = 20.sp,
                fontWeight = FontWeight.Bold, color = BrizText, modifier = Modifier.weight(1f))
            IconButton(onClick = onRefresh, modifier = Modifier.tvFocus(CircleShape)) {
                Icon(painterResource(R.drawable.ic_briz_refresh_24dp), contentDescription = null,
                    tint = BrizDim)
            }
        }
        // На TV фокус при открытии ставится на выбранный сервер в списке.
        val isTv = rememberIsTv()
        val selectedFocus = remember { FocusRequester() }
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            items(servers) { (guid, remark) ->
                val active = guid == selected
                // Only the active row carries the focus requester, so at most one row can be
                // targeted.
                Row(modifier = Modifier.fillMaxWidth()
                    .then(if (active) Modifier.focusRequester(selectedFocus) else Modifier)
                    .clickable { onPick(guid) }
                    .background(if (active) BrizLine else Color.Transparent)
                    .padding(start = 20.dp, end = 24.dp, top = 14.dp, bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    val (flag, name) = splitFlag(remark)
                    FlagBadge(flag, highlighted = active)
                    Spacer(Modifier.width(12.dp))
                    Text(name,
                        color = if (active) BrizNeon else BrizText,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (active) {
                        Spacer(Modifier.width(8.dp))
                        Icon(painterResource(R.drawable.ic_briz_check_24dp),
                            contentDescription = null, tint = BrizNeon)
                    }
                }
            }
        }
        // Focus is requested only when the selected guid appears in the list, so the requester can
        // be attached. runCatching covers the case where the lazy row is not yet composed.
        if (isTv && servers.any { it.first == selected }) {
            LaunchedEffect(Unit) {
                runCatching { selectedFocus.requestFocus() }
            }
        }
    }
}

/** Кружок с эмодзи-флагом; без флага — фирменный логотип на тёмной плашке. */
@Composable
internal fun FlagBadge(flag: String?, size: Int = 40, highlighted: Boolean = false) {
    // A highlighted badge gets a 2 dp neon border instead of a 1 dp line.
    Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(BrizTile)
        .border(BorderStroke(if (highlighted) 2.dp else 1.dp,
            if (highlighted) BrizNeon else BrizLine), CircleShape),
        contentAlignment = Alignment.Center) {
        // The emoji font size is half the badge size, e.g. 24 sp in a 48 dp badge.
        if (flag != null) Text(flag, fontSize = (size * 0.5f).sp)
        else Image(painter = painterResource(R.drawable.briz_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.72f))
    }
}

/** 刷新图标。 */
internal val refreshIcon: @Composable () -> Unit =
    @Composable {
        // Uses the same BrizDim tint as the screen's other secondary icons.
        Icon(
            painter = painterResource(R.drawable.ic_refresh_24dp),
            contentDescription = null,
            tint = BrizDim,
        )
    }

/** 按 PowerState 选择对应的状态图片并铺满显示。 */
internal val powerStateImage: @Composable (PowerState) -> Unit =
    @Composable { powerState: PowerState ->
        val res = when (powerState) {
            PowerState.Off -> R.drawable.briz_state_off
            PowerState.Connecting -> R.drawable.briz_state_connecting
            PowerState.On -> R.drawable.briz_state_on
        }
        // ContentScale.Fit keeps the image's aspect ratio inside the full available size. These
        // drawables are separate from the cloud images used by PowerCloud.
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
