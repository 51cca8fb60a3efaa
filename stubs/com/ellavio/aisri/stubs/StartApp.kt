package com.ellavio.aisri.stubs

// The README's start command (not a test): starts the backend stand-in (BackendServer), launches MainActivity
// under Robolectric, the app's host here, prints the texts the first screen shows and writes a screenshot.
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.email=a@b.c -Dstart.password=...]
// With start.email the account is created on the server (if new) and signed in before the app starts.

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.data.Session
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val base = BackendServer.start()
        println("Backend stand-in: $base")
        System.getProperty("start.email")?.let { email ->
            val password = System.getProperty("start.password", "password123")
            post(base, "/auth/register", JSONObject().put("email", email).put("password", password).put("name", email.substringBefore('@')))
            val token = JSONObject(post(base, "/auth/login", JSONObject().put("email", email).put("password", password))).getString("access_token")
            Session.init(ApplicationProvider.getApplicationContext())
            Session.save(token)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            Thread.sleep(System.getProperty("start.wait", "3000").toLong())
            rule.waitForIdle()
            println("Screen texts:")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val out = File(System.getProperty("start.screenshot", "target/start.png")).absoluteFile
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $out")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })) +
            node.children.flatMap { texts(it) }

    private fun post(base: String, path: String, body: JSONObject): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }
}
