package com.belvetec.ang.ui.main

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

// TV detection: television UI mode or the leanback system feature.
object BrizTv {
    fun isTv(context: Context): Boolean {
        val um = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Either check is enough; a missing UiModeManager still falls back to the leanback feature
        // check.
        return um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}
