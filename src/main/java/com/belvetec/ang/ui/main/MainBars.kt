/*
 * Top and bottom bars of the main screen. The top bar switches between the title and a search
 * field, and it holds an import menu and a "more" menu whose open state is kept locally; choices
 * leave through onAction and onMenuAction. The bottom bar shows the service state and a power
 * button, and it sends MainAction values to onPrimaryAction. Neither bar keeps server data: the
 * caller owns the search text and whether search is shown.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.GlyphButton

/**
 * The caller owns showSearch and searchQuery. The scrollBehavior flag selects the pinned behaviour
 * or none at all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    isLoading: Boolean,
    showSearch: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onShowSearchChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMenuAction: (MainMoreMenuAction) -> Unit,
    scrollBehavior: Boolean,
) {
    // Menu visibility is plain remembered state, so an open menu closes if the bar leaves
    // composition.
    var showImport by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }
    Column {
        TopAppBar(
            title = {
                if (showSearch) {
                    // The field shows whatever searchQuery the caller passes back, so typed text
                    // appears only after the caller stores it.
                    TextField(searchQuery, onSearchQueryChange, singleLine = true,
                        placeholder = { Text(stringResource(R.string.menu_search)) })
                } else Text(stringResource(R.string.app_name))
            },
            navigationIcon = { GlyphButton("☰", stringResource(R.string.menu_drawer), onOpenDrawer) },
            actions = {
                if (showSearch) GlyphButton("✕", stringResource(R.string.menu_close_search), onCloseSearch)
                else GlyphButton("⌕", stringResource(R.string.menu_search)) { onShowSearchChange(true) }
                Box {
                    GlyphButton("+", stringResource(R.string.menu_import)) { showImport = true }
                    // Every item closes its menu first and then reports the choice.
                    DropdownMenu(showImport, { showImport = false }) {
                        DropdownMenuItem({ Text(stringResource(R.string.menu_import_clipboard)) },
                            { showImport = false; onAction(MainAction.ImportClipboard) })
                        DropdownMenuItem({ Text(stringResource(R.string.menu_import_qrcode)) },
                            { showImport = false; onAction(MainAction.ImportQRcode) })
                    }
                }
                Box {
                    GlyphButton("⋮", stringResource(R.string.menu_more)) { showMore = true }
                    DropdownMenu(showMore, { showMore = false }) {
                        // Items follow the declaration order of MainMoreMenuAction, so reordering
                        // the enum reorders this menu.
                        MainMoreMenuAction.entries.forEach { item ->
                            DropdownMenuItem({ Text(stringResource(item.labelRes)) },
                                { showMore = false; onMenuAction(item) })
                        }
                    }
                }
            },
            scrollBehavior = if (scrollBehavior) TopAppBarDefaults.pinnedScrollBehavior() else null,
        )
        // A thin progress line under the app bar while isLoading is true; MainViewModel sets it
        // during subscription updates and delay tests.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** The service's status (tap: test the connection) and the power button. */
@Composable
fun MainBottomBar(status: String, running: Boolean, dark: Boolean, onPrimaryAction: (MainAction) -> Unit) {
    // The on or off label is shown only when status is blank.
    val label = stringResource(if (running) R.string.briz_state_on else R.string.briz_state_off)
    // In dark mode the bar uses the card colour with light text; otherwise BrizText becomes the
    // bar colour and BrizNight the text. The status text can be tapped only while the service
    // runs, and it sends TestCurrentServer, whose result MainViewModel writes back into status.
    // The power button's fixed ON and OFF text is paired with a localized content description.
    BottomAppBar(
        containerColor = if (dark) BrizCard else BrizText,
        floatingActionButton = {
            val desc = stringResource(R.string.briz_power_desc)
            FloatingActionButton(
                onClick = { onPrimaryAction(MainAction.ToggleService) },
                shape = CircleShape,
                containerColor = if (running) BrizNeon else BrizOff,
                modifier = Modifier.semantics { contentDescription = desc },
            ) { Text(if (running) "ON" else "OFF", color = BrizNight) }
        },
        actions = {
            Text(status.ifBlank { label }, color = if (dark) BrizText else BrizNight,
                modifier = Modifier.clickable(enabled = running) { onPrimaryAction(MainAction.TestCurrentServer) }
                    .padding(start = 16.dp))
        },
    )
}
