package io.nekohasekai.sfa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Not part of the suite (surefire excludes it): "starts the app" on the JVM
 * under Robolectric, performs the steps given in -Dlaunch.steps, and after
 * each step writes target/screenshots/launch-N.png (all windows, so dialogs,
 * menus and bottom sheets show) and prints the semantics tree.
 *
 *   mvn -B test -Dtest=AppLauncher -Dlaunch.steps='click:Настройки'
 *   mvn -B test -Dtest=AppLauncher -Dlaunch.steps='desc:Инструменты'
 *
 * Steps (';'-separated): click:TEXT, scroll:TEXT, desc:CONTENT_DESCRIPTION, type:TAG=TEXT, back,
 * input:TEXT (into the text field; \$code is the access code the stub server issued), wait:MILLIS
 * (real and main-looper time, so background work and polls run)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        stubserver.StubServer.start()
        stubkeystore.DeviceKeyStore.install()
        val code = stubserver.StubAdmin.issueCode()
        println("== stub server: access code $code")
        val steps = System.getProperty("launch.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        shot(0, "start")
        steps.forEachIndexed { i, step ->
            val (kind, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (kind) {
                "click" -> rule.onNode(hasText(arg)).performClick()
                "desc" -> rule.onNode(hasContentDescription(arg)).performClick()
                "scroll" -> rule.onNode(hasText(arg)).performScrollTo()
                "type" -> arg.split('=', limit = 2).let { (tag, text) ->
                    rule.onNode(androidx.compose.ui.test.hasTestTag(tag)).performTextInput(text)
                }
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "input" -> rule.onNode(hasSetTextAction()).performTextInput(arg.replace("\$code", code))
                "wait" -> repeat(arg.toInt() / 100) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
                else -> error("unknown step $step")
            }
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            shot(i + 1, step)
        }
    }

    private fun shot(n: Int, label: String) {
        val roots = rootViews()
        val main = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (v in roots) {
            if (!v.isShown || v.width == 0) continue
            val xy = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(xy[0].toFloat(), xy[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        val f = java.io.File(System.getProperty("screenshot.dir", "target/screenshots"), "launch-$n.png")
        f.parentFile!!.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== step $n [$label] -> $f (${roots.size} window(s))")
        rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE).lines().forEach { println("   $it") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return ArrayList(field.get(instance) as List<View>)
    }
}
