package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R

/** 重试按钮。 */
internal val retryButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // Sized in sp, so the label grows or shrinks with the user's system font size setting.
        Text(stringResource(R.string.briz_tv_retry), fontSize = 18.sp)
    }

/** 关闭按钮。 */
internal val closeButtonContent: @Composable RowScope.() -> Unit =
    @Composable { Text(stringResource(R.string.briz_tv_close), color = BrizText) }
