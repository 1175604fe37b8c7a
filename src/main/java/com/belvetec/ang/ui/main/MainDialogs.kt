/*
 * Dialogs and the edit screen used by the main screen. MainDialogs shows one confirm dialog for
 * each removal flag the caller sets, plus one for removing a single server. Its callbacks only
 * report the choice, so the caller must clear the flags. ShareMethodDialog offers to copy the
 * link, show the QR code or remove the server. ServerEditScreen edits a server as its share link
 * text.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.ui.compose.AppTopBar

/** The confirm dialogs of the more menu's removals and of removing one server. */
@Composable
fun MainDialogs(
    showRemoveAll: Boolean,
    onDismissRemoveAll: () -> Unit,
    onConfirmRemoveAll: () -> Unit,
    showRemoveDuplicate: Boolean,
    onDismissRemoveDuplicate: () -> Unit,
    onConfirmRemoveDuplicate: () -> Unit,
    showRemoveInvalid: Boolean,
    onDismissRemoveInvalid: () -> Unit,
    onConfirmRemoveInvalid: () -> Unit,
    serverDeleteTarget: ServerDeleteTarget?,
    onDismissServerDelete: () -> Unit,
    onConfirmServerDelete: (String) -> Unit,
) {
    // The flags are independent; if several are true, their dialogs are all composed at once.
    if (showRemoveAll) ConfirmDialog(stringResource(R.string.confirm_delete_all), onDismissRemoveAll, onConfirmRemoveAll)
    if (showRemoveDuplicate) ConfirmDialog(stringResource(R.string.confirm_delete_duplicate), onDismissRemoveDuplicate, onConfirmRemoveDuplicate)
    if (showRemoveInvalid) ConfirmDialog(stringResource(R.string.confirm_delete_invalid), onDismissRemoveInvalid, onConfirmRemoveInvalid)
    serverDeleteTarget?.let {
        // The server's name fills the placeholder in the confirm text, while the confirm callback
        // receives only its guid.
        ConfirmDialog(stringResource(R.string.confirm_delete_server, it.name), onDismissServerDelete) { onConfirmServerDelete(it.guid) }
    }
}

/**
 * Back and taps outside the dialog count as cancel. OK calls only onConfirm, so the dialog stays
 * until the caller stops showing it.
 */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        text = { Text(text) },
    )
}

/** Share one server: copy its link, show its QR code, or remove it. The QR variant goes straight to the code. */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    showQr: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRemoveServer: (String, String) -> Unit,
) {
    if (showQr) {
        // Keyed on guid, so recomposition does not ask for the same QR code twice. A different
        // guid asks again.
        LaunchedEffect(guid) {
            onAction(MainAction.ShareQRCode(guid))
            onDismiss()
        }
        // The QR variant composes no dialog of its own.
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks) },
        text = {
            Column {
                // Each choice dismisses the dialog first and then performs its action.
                TextButton({ onDismiss(); onAction(MainAction.ShareToClipboard(guid)) }) { Text(stringResource(R.string.share_copy_link)) }
                TextButton({ onDismiss(); onAction(MainAction.ShareQRCode(guid)) }) { Text(stringResource(R.string.share_qrcode)) }
                TextButton({ onDismiss(); onRemoveServer(guid, profile.remarks) }) { Text(stringResource(R.string.share_remove)) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}

/** Edits a server as its share link; saving reads the link again. */
@Composable
fun ServerEditScreen(profile: ProfileItem, onSave: (String) -> Unit, onBack: () -> Unit) {
    // Keyed on profile, so passing a different server resets the field to that server's link and
    // drops unsaved text.
    var link by remember(profile) { mutableStateOf(ShareLinks.format(profile)) }
    // System back goes to onBack, the same as the top bar's back arrow.
    BackHandler(onBack = onBack)
    Scaffold(topBar = { AppTopBar(stringResource(R.string.title_edit_server), onBack) }) { inner ->
        Column(Modifier.padding(inner).padding(16.dp)) {
            OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth())
            // The raw text goes to onSave. MainViewModel.updateServer trims and parses it, and
            // shows a toast instead of saving when parsing fails.
            Button(onClick = { onSave(link) }, Modifier.padding(top = 12.dp)) { Text(stringResource(R.string.action_save)) }
        }
    }
}
