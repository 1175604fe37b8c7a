/*
 * Builds the content of the app's modal navigation drawer: a blank header of fixed height, then a
 * scrollable list of destinations split by a divider into a primary group and a secondary group.
 * Two top-level lists set the order of the items. The composable walks the combined list and
 * passes the tapped destination to the onNavigate callback it is given. No item is ever drawn as
 * selected.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * The size of this list decides where the divider goes, so adding or removing entries here moves
 * the divider with them.
 */
private val primaryDrawerItems = listOfNotNull(
    MainDestination.PerAppProxy,
    MainDestination.Settings,
    MainDestination.Support,
    MainDestination.Cabinet,
)

/**
 * The primary items come first and the secondary items follow. With four primary items, the
 * divider is drawn before index 4, which is CheckUpdate.
 */
private val drawerItems = primaryDrawerItems + listOfNotNull(
    MainDestination.CheckUpdate,
    MainDestination.About,
)

@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit,
) {
    val scrollState = rememberScrollState()
    // The sheet takes 75% of the available width.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The scrollbar reads the same scrollState as verticalScroll, so it follows the scrolled
        // position.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .verticalScrollbar(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This empty 180dp surface reserves space for a header above the items.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            ) {}

            drawerItems.forEachIndexed { index, destination ->
                // Separate the primary items from the secondary ones
                if (index == primaryDrawerItems.size) {
                    AppDivider()
                }
                // The remember call, keyed on onNavigate and destination, keeps the same click
                // lambda across recompositions until either key changes.
                NavigationDrawerItem(
                    label = { Text(stringResource(destination.labelRes)) },
                    selected = false,
                    onClick = remember(onNavigate, destination) { { onNavigate(destination) } },
                    icon = {
                        Icon(
                            painter = painterResource(destination.iconRes),
                            contentDescription = null,
                        )
                    },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                )
            }
        }
    }
}
