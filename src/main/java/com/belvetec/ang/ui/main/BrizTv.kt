package com.belvetec.ang.ui.main

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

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

// TV-mode helpers: TV detection and a focus treatment.
private val FocusRing = Color(0xFF7DF9FF)

/** Remembers whether the app is running on a TV device. */
@Composable
fun rememberIsTv(): Boolean {
    val context = LocalContext.current
    // This has no keys, so it runs once when entering composition and recompositions reuse the
    // first result.
    return remember { BrizTv.isTv(context) }
}

/**
 * D-pad focus treatment: a cyan frame plus a gentle zoom,
 * so the focused item stands out.
 */
fun Modifier.tvFocus(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this
        .onFocusChanged { focused = it.hasFocus }
        .then(
            if (focused) Modifier
                .scale(1.04f)
                .border(3.dp, FocusRing, shape)
            else Modifier
        )
}
