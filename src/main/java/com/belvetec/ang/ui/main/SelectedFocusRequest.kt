package com.belvetec.ang.ui.main

import androidx.compose.ui.focus.FocusRequester

// Asks the selected row for focus, ignoring any failure.
internal fun requestSelectedFocus(selectedFocus: FocusRequester) {
    // Throws if no row has attached this requester yet; that failure is dropped.
    runCatching { selectedFocus.requestFocus() }
}
