/*
 * Shows the welcome screen and picks one of two layouts from rememberIsTv. On a TV it shows only a
 * centered TvLinkPanel and hands it onTvSubscription. Otherwise it shows a scrollable column with
 * the logo, the app name, a tagline and a welcome text, and below them two import buttons and two
 * external links. The import buttons only send MainAction values through onAction and leave the
 * import itself to the caller, while the links call Utils.openUri directly.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.util.Utils

/**
 * The TV check is read once per composition and nothing from the phone layout composes on a TV;
 * onTvSubscription is used only in the TV branch.
 */
@Composable
fun BrizWelcome(
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    onTvSubscription: (String) -> Unit,
) {
    // The context is read here during composition because the click lambdas below run outside it,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val isTv = rememberIsTv()

    // На телевизоре свой экран подписки.
    if (isTv) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BrizNight)
                .padding(contentPadding)
                .padding(horizontal = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            TvLinkPanel(
                onTvSubscription,
                Modifier.fillMaxWidth(),
            )
        }
        // The return ends this composable so the phone layout below is never added on a TV.
        return
    }

    val scroll = rememberScrollState()
    // Both import buttons share this one shape so their corners match.
    val btnShape = RoundedCornerShape(18.dp)

    // contentPadding comes before verticalScroll, so the insets stay fixed while the inner
    // 24dp/32dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrizNight)
            .padding(contentPadding)
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.briz_logo),
            contentDescription = null,
            modifier = Modifier.width(150.dp)
        )
        Spacer(modifier = Modifier.height(18.dp))

        Text(
            text = stringResource(R.string.app_name),
            color = BrizText,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = stringResource(R.string.briz_tagline),
            color = BrizNeon,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(14.dp))

        // The 420dp cap matches the button column below, so text and buttons line up on wide
        // screens.
        Text(
            text = stringResource(R.string.briz_welcome_text),
            color = BrizDim,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 420.dp)
        )

        Spacer(modifier = Modifier.height(28.dp))

        // widthIn comes before fillMaxWidth, so the column fills the width up to 420dp. On a
        // 360dp-wide phone this gives 312dp after the 24dp side padding; on a tablet it stops at
        // 420dp.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This is the primary action, drawn 4dp taller and filled, where the QR button is
            // outlined.
            Button(
                onClick = { onAction(MainAction.ImportClipboard) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = btnShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrizBlue,
                    contentColor = BrizText
                )
            ) {
                Text(stringResource(R.string.briz_welcome_btn_clipboard), fontWeight = FontWeight.Bold)
            }
            OutlinedButton(
                onClick = { onAction(MainAction.ImportQRcode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = btnShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = BrizText),
                border = BorderStroke(1.dp, BrizLine)
            ) {
                Text(stringResource(R.string.briz_welcome_btn_qr), fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(modifier = Modifier.height(28.dp))

        Text(
            text = stringResource(R.string.briz_welcome_no_sub),
            color = BrizDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        // The captured context is passed to Utils.openUri; the button's label comes from
        // resources, so the text and the link are kept separately.
        TextButton(onClick = { Utils.openUri(context, "https://t.me/example_bot") }) {
            Text(stringResource(R.string.briz_welcome_btn_open_bot), color = BrizText, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { Utils.openUri(context, "https://vendor.example/") }) {
            Text(stringResource(R.string.briz_welcome_btn_open_site), color = BrizDim)
        }
    }
}
