/*
 * Renders one row of the server picker from a (guid, raw name) pair. splitFlag breaks the raw name
 * into a part shown by FlagBadge and the display name. The row whose guid equals selectedGuid gets
 * the shared FocusRequester and neon, semibold text. Picking a row reports its guid through
 * onPick.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the server picker list; the selected row carries the focus requester.
@Composable
fun LazyItemScope.ServerPickerItem(
    index: Int,
    items: List<Pair<String, String>>,
    selectedGuid: String,
    selectedFocus: FocusRequester,
    onPick: (String) -> Unit,
) {
    // index must lie within items, and each pair holds the guid first, then the raw name.
    val (guid, rawName) = items[index]
    val isSelected = guid == selectedGuid
    val flagName = splitFlag(rawName)
    // Only the selected row attaches selectedFocus; if no guid matches, requestSelectedFocus's
    // runCatching absorbs the failed request. Padding comes last, so the click area and the focus
    // frame cover the whole padded row.
    val itemModifier = Modifier
        .then(if (isSelected) Modifier.focusRequester(selectedFocus) else Modifier)
        .tvFocus(RoundedCornerShape(12.dp))
        .fillMaxWidth()
        .clickable { onPick(guid) }
        .padding(horizontal = 20.dp, vertical = 12.dp)
    val nameColor = if (isSelected) BrizNeon else BrizText
    val nameWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
    // flag badge, then the server name
    Row(itemModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        FlagBadge(flagName.first, 36, isSelected)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name the width left after the badge and spacer.
        Text(text = flagName.second, modifier = Modifier.weight(1f), color = nameColor, fontSize = 17.sp, fontWeight = nameWeight, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
