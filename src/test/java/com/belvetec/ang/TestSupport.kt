/*
 * Gives Robolectric UI tests shared helpers: clipboard text for the app to read, the activity's
 * view model, canned HTTP replies from a local port, and a bounded wait for text to appear or
 * vanish. CleanState is meant to run as a JUnit rule before each test. It clears static state so
 * one test's app instance or service flags never reach the next.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.main.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A getter, so each access looks the service up again from the current application context.
 */
val clipboard get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun clip(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))

/**
 * Goes through the activity's own ViewModelStore, so repeated calls on one activity return the
 * same instance.
 */
val MainActivity.vm get() = ViewModelProvider(this)[MainViewModel::class.java]

/** Serves [body] (and the headers) at / on 127.0.0.1; the status comes from [status]. */
fun serve(body: () -> String, headers: Map<String, String> = emptyMap(), status: () -> Int = { 200 }): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // body and status are called on every request, so a test can change the reply between
            // requests.
            val bytes = body().toByteArray()
            // The length is the byte count, not the character count, so non-ASCII bodies get a
            // correct Content-Length.
            ex.sendResponseHeaders(status(), bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

val HttpServer.url get() = "http://127.0.0.1:${address.port}/"

/**
 * waitUntil throws after 10 seconds without the condition. With present = false it waits until no
 * node's text or content description contains the text.
 */
fun ComposeTestRule.waitText(text: String, present: Boolean = true) = waitUntil(10_000) {
    (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size +
        onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().size > 0) == present
}

/**
 * Starts each test with the service stopped and a new view-model factory: the sandbox keeps statics
 * between tests, and the factory's singleton would hand out the first test's app and its data.
 */
class CleanState : org.junit.rules.ExternalResource() {
    override fun before() {
        // If the private field is missing or renamed, getDeclaredField throws and every test fails
        // during setup.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        com.belvetec.ang.service.ServiceManager.running.value = false
        com.belvetec.ang.service.ServiceManager.status.value = null
    }
}
