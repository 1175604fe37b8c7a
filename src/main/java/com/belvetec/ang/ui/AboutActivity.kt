package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.util.Utils

class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                AboutScreen(
                    onBackClick = { finish() },
                    onTranslatorsClick = { Utils.openUri(this, "https://source.example/vpn-android/translations") },
                )
            }
        }
    }
}
