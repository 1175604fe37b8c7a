/*
 * Types shared by the main screen. They cover the actions the UI sends to MainViewModel.onAction,
 * the drawer and "more" menu entries with their string and icon resources, and the removal target
 * whose state can be saved and restored.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem

/** What the main screen asks for. */
sealed interface MainAction {
    /**
     * MainViewModel.onAction handles most of these. TvLink, ToggleService, RestartService,
     * EditServer and OpenSubscriptionLink reach its else branch and do nothing there.
     */
    data object TvLink : MainAction
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data object ImportClipboard : MainAction
    data object ImportQRcode : MainAction
    /**
     * Raw text that may hold several share links and subscription URLs, one per line.
     */
    data class ImportBatchConfig(val text: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data class Search(val query: String) : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object SortByTestResults : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object UpdateSubscriptions : MainAction
    /**
     * Refreshes one subscription by its id; UpdateSubscriptions refreshes all of them.
     */
    data class UpdateGroupSubscription(val groupId: String) : MainAction
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class ShareToClipboard(val guid: String) : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data object DismissQRCodeDialog : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
}

/** The drawer's items. */
enum class MainDestination(val labelRes: Int, val iconRes: Int) {
    PerAppProxy(R.string.title_per_app_proxy, R.drawable.ic_per_app_24dp),
    Settings(R.string.title_settings, R.drawable.ic_settings_24dp),
    Support(R.string.title_support, R.drawable.ic_feedback_24dp),
    Cabinet(R.string.title_cabinet, R.drawable.ic_telegram_24dp),
    CheckUpdate(R.string.title_check_update, R.drawable.ic_update_24dp),
    About(R.string.title_about, R.drawable.ic_about_24dp),
}

/** The top bar's more menu. */
enum class MainMoreMenuAction(val labelRes: Int) {
    /**
     * MainTopBar lists these in declaration order and shows each labelRes.
     */
    RestartService(R.string.menu_restart_service),
    DeleteAll(R.string.menu_delete_all),
    DeleteDuplicate(R.string.menu_delete_duplicate),
    DeleteInvalid(R.string.menu_delete_invalid),
    ExportAll(R.string.menu_export_all),
    LocateSelected(R.string.menu_locate_selected),
    SortByTestResults(R.string.menu_sort_by_test),
    TestAll(R.string.menu_test_all),
    TestAllRealPing(R.string.menu_test_all_real),
    UpdateSubscriptions(R.string.menu_update_subscriptions),
}

enum class PowerState { Off, Connecting, On }

/** The server that the remove dialog asks about. */
data class ServerDeleteTarget(val guid: String, val name: String) {
    companion object {
        /**
         * No target saves as null. A target saves as a list [guid, name] and is restored by
         * position, so save and restore must keep the same order.
         */
        val saver: Saver<ServerDeleteTarget?, Any> = Saver(
            save = { it?.let { target -> arrayListOf(target.guid, target.name) } },
            restore = { (it as List<*>).let { v -> ServerDeleteTarget(v[0] as String, v[1] as String) } },
        )
    }
}
