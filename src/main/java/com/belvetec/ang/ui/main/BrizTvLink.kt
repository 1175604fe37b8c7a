/*
 * Shows a short code and a web address that a phone uses to link this TV. When the phone finishes,
 * the resulting subscription text goes to the caller. TvLinkPanel shows the content inline and
 * TvLinkDialog shows it in an alert. Both use TvLinkContent, which requests a code from BrizTvApi,
 * counts down its lifetime, polls every third second and offers a retry when anything fails. All
 * state is remembered inside the composable, so leaving composition cancels the countdown and the
 * polling.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.util.Locale
import kotlinx.coroutines.delay

/** Привязка TV на приветственном экране телевизора. */
@Composable
fun TvLinkPanel(onTvSubscription: (String) -> Unit, modifier: Modifier = Modifier) {
    TvLinkContent(onTvSubscription, modifier)
}

/** Привязка TV в окне; закрывается кнопкой или после импорта (это делает MainScreen). */
@Composable
fun TvLinkDialog(onImportBatch: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.tvFocus(RoundedCornerShape(20.dp)),
                content = closeButtonContent)
        },
        text = { TvLinkContent(onImportBatch, Modifier.fillMaxWidth()) },
        containerColor = BrizCard,
    )
}

/** Код, адрес для телефона и обратный отсчёт; опрос каждые 3 с до привязки или истечения. */
@Composable
private fun TvLinkContent(onSubscription: (String) -> Unit, modifier: Modifier) {
    // Each retry bumps attempt, which restarts the effect below with a new code.
    var attempt by remember { mutableIntStateOf(0) }
    // Null while a code is being requested. It also stays null when the request fails, which is
    // why the UI checks failed before it checks code.
    var code by remember { mutableStateOf<BrizTvApi.Code?>(null) }
    // Seconds left on the current code. It starts from the code's expiresIn and only the effect
    // below lowers it, so the UI shows it only while a code is present.
    var left by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    // The effect runs for the whole lifetime of a code. Reading the callback through
    // rememberUpdatedState lets it call the newest lambda without restarting, which would throw
    // the current code away.
    val onSub by rememberUpdatedState(onSubscription)

    // Each run first resets to the loading state. A thrown error from newCode is turned into null
    // and falls straight through to the failed state below.
    LaunchedEffect(attempt) {
        code = null
        failed = false
        val c = try { BrizTvApi.newCode() } catch (e: Exception) { null }
        if (c != null) {
            code = c
            left = c.expiresIn
            // The countdown ticks once a second; every third tick asks whether the phone has
            // paired. "" keeps waiting, null (any other status) or an error gives up.
            while (left > 0) {
                delay(1000)
                left--
                if (left % 3 != 0) continue
                // With expiresIn 10, polls happen when left reaches 9, 6, 3 and 0, so a phone that
                // pairs in the last seconds is still caught. With expiresIn 0 or less the loop
                // never runs and the failed state follows at once.
                val sub = try { BrizTvApi.poll(c.token) } catch (e: Exception) { null }
                if (sub == null) break
                // Returning from the effect skips setting failed, so after a successful pairing
                // the code stays on screen with its countdown stopped.
                if (sub.isNotEmpty()) { onSub(sub); return@LaunchedEffect }
            }
        }
        // Reached when the request fails, when a poll errors or returns null, or when the code
        // expires.
        failed = true
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.briz_tv_title), color = BrizText, fontSize = 24.sp,
            fontWeight = FontWeight.Bold)
        // Copied into a local val so the delegated state can be smart-cast to non-null in the
        // branches below.
        val c = code
        when {
            failed -> {
                Text(stringResource(R.string.briz_tv_failed), color = BrizDim, fontSize = 15.sp,
                    textAlign = TextAlign.Center)
                val shape = RoundedCornerShape(18.dp)
                // Raising attempt changes the effect's key, so a fresh effect requests a new code.
                Button(onClick = { attempt++ }, modifier = Modifier.tvFocus(shape), shape = shape,
                    colors = ButtonDefaults.buttonColors(containerColor = BrizBlue,
                        contentColor = BrizText),
                    content = retryButtonContent)
            }
            c == null -> Text(stringResource(R.string.briz_tv_loading), color = BrizDim,
                fontSize = 15.sp)
            else -> {
                Text(c.code, color = BrizNeon, fontSize = 48.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, letterSpacing = 6.sp)
                Text(stringResource(R.string.briz_tv_open_url), color = BrizDim, fontSize = 15.sp,
                    textAlign = TextAlign.Center)
                Text(c.url, color = BrizText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)
                // Locale.US keeps ASCII digits; 125 seconds gives "02:05".
                val mmss = String.format(Locale.US, "%02d:%02d", left / 60, left % 60)
                Text(stringResource(R.string.briz_tv_expires, mmss), color = BrizDim,
                    fontSize = 14.sp)
            }
        }
    }
}

/** 重试按钮。 */
internal val retryButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // Sized in sp, so the label grows or shrinks with the user's system font size setting.
        Text(stringResource(R.string.briz_tv_retry), fontSize = 18.sp)
    }

/** 关闭按钮。 */
internal val closeButtonContent: @Composable RowScope.() -> Unit =
    @Composable { Text(stringResource(R.string.briz_tv_close), color = BrizText) }
