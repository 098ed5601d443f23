package com.melrora.wallet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.melrora.wallet.stubs.ChainStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): MainActivity under Robolectric, as the app starts here, with the real stores and the
 * keystore stand-in. Intent extras come from system properties `extra.<key>[:bool|:int|:long]=<value>`, e.g.
 * `-Dextra.melrora.debug.test_wallet:bool=true`; `-Dqualifiers=` sets the screen; `-Dwait=` the seconds to let
 * the app run (real time and the looper's clock, so the servers' replies land). The host is on a network (INTERNET)
 * and the chain stand-in answers the real backend from the start, with empty ledgers. It saves a screenshot
 * (`-Dshot=`, default target/start.png) and prints the texts shown.
 * Surefire's *Test pattern leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val extras = System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.sorted().map { p ->
            val v = System.getProperty(p)
            val (key, type) = p.removePrefix("extra.").split(":").let { it[0] to it.getOrElse(1) { "string" } }
            key to when (type) { "bool" -> v.toBooleanStrict(); "int" -> v.toInt(); "long" -> v.toLong(); else -> v }
        }
        ChainStandIn.start()
        app.online(true)
        app.launch(*extras.toTypedArray()).use { scenario ->
            repeat(System.getProperty("wait", "3").toInt() * 10) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
            compose.waitForIdle()
            val shot = File(System.getProperty("shot", "target/start.png")).absoluteFile
            shot.parentFile.mkdirs()
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== screenshot: $shot (${bitmap.width}x${bitmap.height})")
            }
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            roots.forEachIndexed { i, root -> println("=== window $i texts:"); printTexts(root) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        val tag = c.getOrNull(SemanticsProperties.TestTag)?.let { " [$it]" } ?: ""
        c.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it$tag") }
        c.getOrNull(SemanticsProperties.EditableText)?.let { println("edit: $it$tag") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("desc: $it$tag") }
        node.children.forEach { printTexts(it) }
    }
}
