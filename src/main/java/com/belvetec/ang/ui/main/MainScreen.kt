/*
 * Builds the main screen: a modal drawer around a scaffold whose body is one of three layouts,
 * picked from the view model's UI state and its loading flag. User intents go through a local
 * dispatch that handles the TV link dialog itself and forwards every other action to onAction.
 * Removal, share, QR code and TV link dialogs are driven by local flags that the menu and list
 * callbacks set. Scroll states for each group are cached in two state maps, and two effects keep
 * the pager page and the selected group id in step in both directions.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    var showTvLink by remember { mutableStateOf(false) }
    // Opening the TV link dialog is only local UI state, so that action is handled here and never
    // reaches onAction; every other action passes through unchanged.
    val dispatch: (MainAction) -> Unit = {
        when (it) {
            MainAction.TvLink -> showTvLink = true
            else -> onAction(it)
        }
    }
    // Closes the TV link dialog before forwarding the URL, so the dialog does not stay open after
    // a pick; the welcome view reuses the same callback.
    val onImportBatch: (String) -> Unit = { url ->
        showTvLink = false
        onAction(MainAction.ImportBatchConfig(url))
    }
    if (showTvLink) {
        TvLinkDialog(
            onImportBatch = onImportBatch,
            onDismiss = { showTvLink = false },
        )
    }
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = uiState.groups
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val running = uiState.isRunning
    val status = mainViewModel.formatStatus(uiState.status)
    val selectedGuid = uiState.selectedGuid
    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val confirmRemove = uiState.confirmRemove
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    // singleOrNull yields a group only when there is exactly one, so the server list state is
    // collected only in that case; with zero or several groups, servers stays null.
    val serversSingleGroup = groups.singleOrNull()
    val serverGroupState =
        serversSingleGroup?.id?.let { mainViewModel.serverGroupState(it).collectAsStateWithLifecycle().value }
    val servers = serverGroupState?.servers
    // Picks the home layout. With no groups it is false. With three groups it is true because
    // servers is null. With one group holding an empty list it is false while isLoading is false,
    // but true while loading, so a refresh does not switch to the welcome view.
    val usesServerList = groups.isNotEmpty() && (servers == null || servers.isNotEmpty() || isLoading)
    val isBriz = !usesServerList
    val dark = LocalDarkTheme.current

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var showSearch by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showRemoveAll by remember { mutableStateOf(false) }
    var showRemoveDuplicate by remember { mutableStateOf(false) }
    var showRemoveInvalid by remember { mutableStateOf(false) }
    // Stored with a custom saver, so a pending single-server delete confirmation survives activity
    // recreation, unlike the other dialog flags kept with plain remember.
    var serverDeleteTarget by rememberSaveable(stateSaver = ServerDeleteTarget.saver) {
        mutableStateOf<ServerDeleteTarget?>(null)
    }
    // Holds the guid, the profile and whether the share dialog opens in QR mode; null means no
    // share dialog is shown.
    var shareTarget by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }

    // Removal follows the confirmRemove setting. When it is on, the guid and name go into
    // serverDeleteTarget to raise the confirmation dialog; otherwise the remove action is
    // dispatched at once.
    val onRemoveServer: (String, String) -> Unit = { guid, name ->
        if (confirmRemove) serverDeleteTarget = ServerDeleteTarget(guid, name) else dispatch(MainAction.RemoveServer(guid))
    }
    // Scroll positions keyed by group id and shared with every pager page, so each group keeps its
    // own list or grid position when the page changes.
    val listStates = remember { mutableStateMapOf<String, androidx.compose.foundation.lazy.LazyListState>() }
    val gridStates = remember { mutableStateMapOf<String, androidx.compose.foundation.lazy.grid.LazyGridState>() }
    // The pager gets at least one page even with no groups; that empty page renders nothing and is
    // keyed by its index.
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    // Lets the long-lived settled-page collector below read the latest group list without being
    // restarted whenever groups changes.
    val currentGroups by rememberUpdatedState(groups)
    // Drop cached scroll states of groups that no longer exist
    LaunchedEffect(groups) {
        val groupIds = groups.mapTo(mutableSetOf()) { it.id }
        listStates.keys.retainAll(groupIds)
        gridStates.keys.retainAll(groupIds)
    }
    // Keep the pager on the selected group
    LaunchedEffect(groups, uiState.selectedGroupId) {
        if (groups.isEmpty()) return@LaunchedEffect
        // A missing or unknown selected id falls back to the first page. For example, with groups
        // a, b, c, a selected id of c gives 2 and a selected id of x gives 0.
        val targetIndex = groups.indexOfFirst { it.id == uiState.selectedGroupId }.takeIf { it >= 0 } ?: 0
        // Skipped during a user swipe so the programmatic jump does not fight the gesture; once
        // the swipe settles, its page reports its own group.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != targetIndex) {
            pagerState.scrollToPage(targetIndex)
        }
    }
    // Report the settled page back as the selected group
    LaunchedEffect(pagerState) {
        // Each distinct settled page becomes a SelectGroup action. Together with the effect above
        // this closes the loop, because a scroll caused by a new selection settles on the page of
        // that same group.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                currentGroups.getOrNull(page)?.id?.let { groupId ->
                    dispatch(MainAction.SelectGroup(groupId))
                }
            }
    }

    MainDialogs(
        showRemoveAll = showRemoveAll,
        onDismissRemoveAll = { showRemoveAll = false },
        onConfirmRemoveAll = {
            showRemoveAll = false
            dispatch(MainAction.RemoveAllServers)
        },
        showRemoveDuplicate = showRemoveDuplicate,
        onDismissRemoveDuplicate = { showRemoveDuplicate = false },
        onConfirmRemoveDuplicate = {
            showRemoveDuplicate = false
            dispatch(MainAction.RemoveDuplicateServers)
        },
        showRemoveInvalid = showRemoveInvalid,
        onDismissRemoveInvalid = { showRemoveInvalid = false },
        onConfirmRemoveInvalid = {
            showRemoveInvalid = false
            dispatch(MainAction.RemoveInvalidServers)
        },
        serverDeleteTarget = serverDeleteTarget,
        onDismissServerDelete = { serverDeleteTarget = null },
        onConfirmServerDelete = { guid ->
            serverDeleteTarget = null
            dispatch(MainAction.RemoveServer(guid))
        },
    )

    shareTarget?.let { (guid, profile, showQr) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            showQr = showQr,
            onDismiss = { shareTarget = null },
            onAction = dispatch,
            onRemoveServer = onRemoveServer,
        )
    }
    // The bitmap lives in the view model state, so dismissal is sent as an action instead of being
    // cleared locally.
    shareQRCodeBitmap?.let { bmp ->
        QRCodeDialog(
            qrCodeBitmap = bmp,
            onDismiss = { dispatch(MainAction.DismissQRCodeDialog) },
        )
    }

    // Drawer navigation starts closing the drawer in a coroutine and calls onNavigate right away,
    // without waiting for the close animation.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(
                drawerState = drawerState,
                onNavigate = { destination ->
                    scope.launch { drawerState.close() }
                    onNavigate(destination)
                },
            )
        },
    ) {
        // Closing search dispatches an empty Search action before hiding the field, so the view
        // model gets the reset together with the cleared local query text.
        Scaffold(
            topBar = {
                MainTopBar(
                    isLoading = isLoading,
                    showSearch = showSearch,
                    searchQuery = searchQuery,
                    onSearchQueryChange = {
                        searchQuery = it
                        dispatch(MainAction.Search(it))
                    },
                    onCloseSearch = {
                        searchQuery = ""
                        dispatch(MainAction.Search(""))
                        showSearch = false
                    },
                    onShowSearchChange = { showSearch = it },
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onAction = dispatch,
                    onMenuAction = { action ->
                        when (action) {
                            MainMoreMenuAction.RestartService -> dispatch(MainAction.RestartService)
                            // The three delete entries only raise their confirmation dialogs, and
                            // MainDialogs dispatches the matching remove action on confirm; every
                            // other entry dispatches directly.
                            MainMoreMenuAction.DeleteAll -> showRemoveAll = true
                            MainMoreMenuAction.DeleteDuplicate -> showRemoveDuplicate = true
                            MainMoreMenuAction.DeleteInvalid -> showRemoveInvalid = true
                            MainMoreMenuAction.ExportAll -> dispatch(MainAction.ExportAll)
                            MainMoreMenuAction.LocateSelected -> dispatch(MainAction.LocateSelectedServer)
                            MainMoreMenuAction.SortByTestResults -> dispatch(MainAction.SortByTestResults)
                            MainMoreMenuAction.TestAll -> dispatch(MainAction.TestAllServers)
                            MainMoreMenuAction.TestAllRealPing -> dispatch(MainAction.TestRealAllServers)
                            MainMoreMenuAction.UpdateSubscriptions -> dispatch(MainAction.UpdateSubscriptions)
                        }
                    },
                    scrollBehavior = usesServerList || isBriz,
                )
            },
            bottomBar = {
                if (!usesServerList) {
                    // The bottom bar with the status and primary action is shown only when the
                    // server list layout is not in use.
                    MainBottomBar(
                        status = status,
                        running = running,
                        dark = dark,
                        onPrimaryAction = dispatch,
                    )
                }
            },
            floatingActionButton = {},
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
        ) { inner ->
            when {
                // Branches are checked in order, so the first matching condition decides the body
                // and the welcome view takes the remaining case.
                usesServerList -> BrizHome(inner, mainViewModel, groups, selectedGuid, running, status, dispatch)
                !isBriz -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(inner),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (groups.size > 1) {
                        // Tabs appear only with more than one group; the pager's current page is
                        // clamped to the valid group indices before it is used as the selection.
                        GroupTabBar(
                            groups = groups,
                            selectedIndex = pagerState.currentPage.coerceIn(0, groups.lastIndex),
                            model = mainViewModel,
                            onSelect = { index ->
                                scope.launch { pagerState.scrollToPage(index) }
                            },
                        )
                    }
                    // Pages are keyed by group id so each page's state stays attached to its group
                    // when groups are reordered; one neighbouring page on each side stays
                    // composed.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        beyondViewportPageCount = 1,
                        key = { page -> groups.getOrNull(page)?.id ?: "group-page-$page" },
                    ) { page ->
                        val group = groups.getOrNull(page) ?: return@HorizontalPager
                        // Share and QR share open the same dialog and differ only in the Boolean
                        // stored in shareTarget.
                        GroupPagerPage(
                            groupId = group.id,
                            model = mainViewModel,
                            selectedGuid = selectedGuid,
                            locateTarget = uiState.locateTarget,
                            doubleColumnDisplay = doubleColumnDisplay,
                            searchQuery = searchQuery,
                            listStates = listStates,
                            gridStates = gridStates,
                            onSelect = { guid ->
                                dispatch(MainAction.SelectServer(guid))
                            },
                            onEdit = { guid, profile -> dispatch(MainAction.EditServer(guid, profile)) },
                            onShare = { guid, profile ->
                                shareTarget = Triple(guid, profile, false)
                            },
                            onShareQr = { guid, profile ->
                                shareTarget = Triple(guid, profile, true)
                            },
                            onRemove = onRemoveServer,
                            usageInfo = group.usageInfo,
                            subscriptionRemarks = group.remarks,
                            onOpenPortal = { url -> dispatch(MainAction.OpenSubscriptionLink(url)) },
                            contentPadding = PaddingValues(bottom = 80.dp),
                        )
                    }
                }
                else -> BrizWelcome(inner, dispatch, onImportBatch)
            }
        }
    }
}
