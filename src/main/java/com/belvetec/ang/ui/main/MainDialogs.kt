package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.ShareLinks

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
    if (showRemoveAll) ConfirmDialog(stringResource(R.string.confirm_delete_all), onDismissRemoveAll, onConfirmRemoveAll)
    if (showRemoveDuplicate) ConfirmDialog(stringResource(R.string.confirm_delete_duplicate), onDismissRemoveDuplicate, onConfirmRemoveDuplicate)
    if (showRemoveInvalid) ConfirmDialog(stringResource(R.string.confirm_delete_invalid), onDismissRemoveInvalid, onConfirmRemoveInvalid)
    serverDeleteTarget?.let {
        ConfirmDialog(stringResource(R.string.confirm_delete_server, it.name), onDismissServerDelete) { onConfirmServerDelete(it.guid) }
    }
}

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
        LaunchedEffect(guid) {
            onAction(MainAction.ShareQRCode(guid))
            onDismiss()
        }
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks) },
        text = {
            Column {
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
fun ServerEditDialog(profile: ProfileItem, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var link by remember(profile) { mutableStateOf(ShareLinks.format(profile)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.title_edit_server)) },
        text = { OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { onSave(link) }) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
