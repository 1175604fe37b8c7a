package com.belvetec.ang.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.belvetec.ang.R

/** 刷新图标。 */
internal val refreshIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_refresh_24dp),
            contentDescription = null,
            tint = BrizDim,
        )
    }

/** 按 PowerState 选择对应的状态图片并铺满显示。 */
internal val powerStateImage: @Composable (PowerState) -> Unit =
    @Composable { powerState: PowerState ->
        val res = when (powerState) {
            // With no else branch, any new PowerState value fails to compile until it is mapped to
            // an image here.
            PowerState.Off -> R.drawable.briz_state_off
            PowerState.Connecting -> R.drawable.briz_state_connecting
            PowerState.On -> R.drawable.briz_state_on
        }
        // Fit keeps the aspect ratio and shows the whole image, leaving margins where the parent's
        // shape differs.
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
