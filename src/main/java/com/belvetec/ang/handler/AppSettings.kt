package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences

/** The user's settings, kept in the app's preferences. */
object AppSettings {
    const val CONFIRM_REMOVE = "confirm_remove"
    const val DOUBLE_COLUMN = "double_column_display"
    const val DELAY_TEST_URL = "delay_test_url"
    const val PER_APP = "per_app_packages"
    const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("briz_settings", Context.MODE_PRIVATE)

    fun delayTestUrl(context: Context): String =
        prefs(context).getString(DELAY_TEST_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL

    /** The apps that the VPN carries; empty means all. */
    fun perAppPackages(context: Context): Set<String> = prefs(context).getStringSet(PER_APP, null) ?: emptySet()
}
