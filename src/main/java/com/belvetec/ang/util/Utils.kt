/*
 * Opens a link with a view intent and, if no app can handle it, shows the raw link text in a long
 * toast instead of letting the exception escape.
 */
package com.belvetec.ang.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object Utils {
    /** Opens the link in the browser (or whichever app takes it). */
    fun openUri(context: Context, uri: String) {
        try {
            // The new-task flag lets this work from a context that is not an Activity, such as the
            // application.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, uri, Toast.LENGTH_LONG).show()
        }
    }
}
