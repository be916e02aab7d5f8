package com.pelrotia.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pelrotia.stubs.feedback.FeedbackServer
import com.pelrotia.stubs.license.LicenseServer
import com.pelrotia.stubs.promo.PromoServer
import com.pelrotia.stubs.telemetry.TelemetryCollector
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way Android does, under Robolectric: the Application named in the manifest, then the
 * launcher activity found through PackageManager.getLaunchIntentForPackage (or -Dactivity=<class>), via
 * ActivityScenario (with no launcher activity it says what it started and stops). Then runs the steps of -Dsteps (separated by ';'):
 *   dump                  print the visible texts (the Compose semantics tree of each window, a dialog's after the
 *                         screen's, + TextViews of the view tree), then the latest toast, each activity started
 *                         (with its data URI) and what was put on the clipboard since the last dump
 *   click:<text>          click the Compose node or View whose text is (else contains) <text>, in the topmost window
 *   type:<label>=<value>  type into the Compose text field / EditText whose text, label or hint contains <label>
 *   clear:<label>         clear that field
 *   back                  press back
 *   wait:<ms>             wait <ms> and advance the clocks by as much
 *   shot:<file.png>       save a PNG of the activity window (GraphicsMode NATIVE)
 * A final dump and a shot to -Dshot (default target/screen.png) always follow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: Activity
    private var toasts = 0
    private var clipboard: CharSequence? = null

    @Test fun run() {
        // The framework's credential service has no provider here: Credential Manager then uses the
        // manifest's sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false)
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A phone with internet (the host's default network has no capabilities): the servers are local.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        println("application: ${ctx.javaClass.name}")
        val cls = System.getProperty("activity", "")
        val intent = if (cls.isNotEmpty()) Intent().setClassName(ctx, cls)
            else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (intent == null) {
            println("started: application ${ctx.packageName}; the manifest names no launcher activity")
            return
        }
        println("activity: ${intent.component?.className}")
        ActivityScenario.launch<Activity>(intent).use { sc ->
            sc.onActivity { activity = it }
            idle()
            val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            for (s in steps) {
                val verb = s.substringBefore(':'); val arg = s.substringAfter(':', "")
                println("> $s")
                when (verb) {
                    "dump" -> dump()
                    "click" -> click(arg)
                    "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                    "clear" -> clear(arg)
                    "back" -> back()
                    "wait" -> {
                        // Background work (the health check's shell commands) runs in real time.
                        Thread.sleep(arg.toLong())
                        compose.mainClock.advanceTimeBy(arg.toLong())
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(arg.toLong()))
                    }
                    "shot" -> shot(arg)
                    else -> error("unknown step '$s'")
                }
                idle()
            }
            dump()
            shot(System.getProperty("shot", "target/screen.png"))
        }
    }

    /** Back, as the system's back key. */
    private fun back() = androidx.test.espresso.Espresso.pressBackUnconditionally()

    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); if (hasCompose()) compose.waitForIdle() }

    private fun hasCompose(): Boolean = findViews(activity.window.decorView) { it is androidx.compose.ui.platform.ComposeView || it.javaClass.name.endsWith("AndroidComposeView") }.isNotEmpty()

    /** The root of each Compose window, the screen's first and an open dialog's after it. */
    private fun roots(): List<SemanticsNode> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()

    /**
     * The first Compose node whose text is (else, with [whole] false or none whole, contains) [text], in the topmost
     * window that has one.
     */
    private fun node(text: String, whole: Boolean = true): SemanticsNodeInteraction? {
        if (!hasCompose()) return null
        val windows = roots().map { it.layoutInfo }
        for (substring in if (whole) listOf(false, true) else listOf(true)) {
            val all = compose.onAllNodesWithText(text, substring = substring)
            val nodes = all.fetchSemanticsNodes()
            if (nodes.isEmpty()) continue
            return all[nodes.indices.maxBy { i -> windows.indexOf(generateSequence(nodes[i]) { it.parent }.last().layoutInfo) }]
        }
        return null
    }

    private fun click(text: String) {
        node(text)?.let { it.performClick(); return }
        val v = findViews(activity.window.decorView) { it is TextView && it.text.contains(text) }.firstOrNull() ?: error("nothing shows '$text'")
        v.performClick()
    }

    private fun type(label: String, value: String) {
        node(label, whole = false)?.let { it.performTextInput(value); return }
        val e = field(label)
        e.requestFocus(); e.append(value)
    }

    private fun clear(label: String) {
        node(label, whole = false)?.let { it.performTextClearance(); return }
        field(label).setText("")
    }

    private fun field(label: String): EditText = findViews(activity.window.decorView) {
        it is EditText && (it.text.contains(label) || (it.hint?.contains(label) ?: false))
    }.firstOrNull() as EditText? ?: error("no field '$label'")

    private fun dump() {
        println("---- screen: ${activity.javaClass.name} ----")
        if (hasCompose()) roots().forEachIndexed { i, root -> if (i > 0) println("-- window ${i + 1}"); walk(root, 0) }
        walkViews(activity.window.decorView, 0)
        if (ShadowToast.shownToastCount() > toasts) println("toast: \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = ShadowToast.shownToastCount()
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedActivity }.forEach { println("started: ${it.action ?: it.component?.className} ${it.dataString ?: ""}") }
        val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text
        if (clip != clipboard) println("clipboard: \"$clip\"")
        clipboard = clip
        println("----")
    }

    private fun walk(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.let { "text=\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "field=\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "desc=\"$it\"" },
            c.getOrNull(SemanticsProperties.Role)?.toString()?.let { "role=$it" },
            if (c.contains(SemanticsActions.OnClick)) "clickable" else null,
            if (c.contains(SemanticsProperties.Disabled)) "disabled" else null,
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { walk(it, if (parts.isNotEmpty()) depth + 1 else depth) }
    }

    private fun walkViews(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        if (v is EditText) println("  ".repeat(depth) + "view ${v.javaClass.simpleName} field=\"${v.text}\" hint=\"${v.hint ?: ""}\"")
        else if (v is TextView) println("  ".repeat(depth) + "view ${v.javaClass.simpleName} text=\"${v.text}\"" + if (v.isClickable) " clickable" else "")
        if (v is ViewGroup) for (i in 0 until v.childCount) walkViews(v.getChildAt(i), depth + 1)
    }

    private fun findViews(v: View, p: (View) -> Boolean): List<View> {
        val out = mutableListOf<View>()
        if (v.visibility == View.VISIBLE && p(v)) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) out += findViews(v.getChildAt(i), p)
        return out
    }

    private fun shot(path: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File(path).absoluteFile
        f.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height} -> $f")
    }
}

object RunApp {
    /**
     * Starts the local stand-ins of the servers the app speaks to (stubs/servers) and points the app's
     * settings at them: the licence server (always refuses: activation answers -Drefusal=no_license|expired|too_many_devices|device_inactive),
     * the feedback endpoint, the telemetry collector
     * and the promo feed (no promo list: it answers 404). The config feed stays unset (bundled config).
     */
    fun startServers() {
        val license = LicenseServer(refusal = System.getProperty("refusal", "").ifBlank { "no_license" })
        val feedback = FeedbackServer.start(File("target/run-feedback"))
        val telemetry = TelemetryCollector.start()
        val promo = PromoServer.start(File("target/run-promo.json"))
        System.setProperty("pelrotia.license.url", license.baseUrl)
        System.setProperty("pelrotia.feedback.url", feedback.url)
        System.setProperty("pelrotia.telemetry.url", telemetry.url)
        System.setProperty("pelrotia.promo.url", promo.url)
        println("servers: licence ${license.baseUrl}, feedback ${feedback.url}, telemetry ${telemetry.url}, promo ${promo.url}")
    }

    @JvmStatic fun main(args: Array<String>) {
        startServers()
        val r = JUnitCore.runClasses(Launcher::class.java)
        r.failures.forEach { println(it.trace) }
        println(if (r.wasSuccessful()) "run: OK" else "run: FAILED")
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}
