package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.belvetec.ang.ui.main.BrizBlue
import com.belvetec.ang.ui.main.BrizCard
import com.belvetec.ang.ui.main.BrizDim
import com.belvetec.ang.ui.main.BrizNeon
import com.belvetec.ang.ui.main.BrizNight
import com.belvetec.ang.ui.main.BrizText

// Shared building blocks of the app's screens: theme, top bar, menu rows, dialogs.
val LocalDarkTheme = staticCompositionLocalOf { true }

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = if (dark) {
        darkColorScheme(primary = BrizBlue, secondary = BrizNeon, background = BrizNight,
            surface = BrizCard, onSurface = BrizText, onBackground = BrizText, onSurfaceVariant = BrizDim)
    } else lightColorScheme(primary = BrizBlue)
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** A text glyph standing in for an icon, announced by its description. */
@Composable
fun GlyphButton(glyph: String, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = description }) {
        Text(glyph, style = MaterialTheme.typography.titleLarge)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { GlyphButton("←", "Back", onBackClick) },
    )
}

@Composable
fun NavigationBarsSpacer() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

@Composable
fun SettingsMenuItem(icon: Painter, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(20.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun VersionInfoBlock(versionText: String, applicationId: String) {
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        Text(versionText, style = MaterialTheme.typography.bodyMedium)
        Text(applicationId, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun AppDivider() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
}

/** Draws a thin thumb at the right edge that follows the scroll position. */
fun Modifier.verticalScrollbar(scrollState: ScrollState): Modifier = drawWithContent {
    drawContent()
    if (scrollState.maxValue > 0) {
        val visible = size.height / (size.height + scrollState.maxValue)
        val thumb = size.height * visible
        val top = (size.height - thumb) * scrollState.value / scrollState.maxValue
        drawRect(BrizDim.copy(alpha = 0.5f), Offset(size.width - 4.dp.toPx(), top), Size(4.dp.toPx(), thumb))
    }
}

@Composable
fun QRCodeDialog(qrCodeBitmap: Bitmap, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Image(
            bitmap = qrCodeBitmap.asImageBitmap(),
            contentDescription = "QR code",
            modifier = Modifier.background(Color.White).padding(16.dp).size(260.dp),
        )
    }
}
