package com.lanlaren.metroapp

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPendingIntent

/**
 * The start command (README): runs MetroApp and MainActivity, launched by the launcher intent, under
 * Robolectric with the stub server and the example data (see [TestApp]), and lets a person drive it
 * from stdin, one command a line:
 * `tap <text or content description>`, `type <text>`, `back`, `scroll <text>`, `intent nfc`,
 * `intent <uri>`, `location <lat> <lng>`, `wait <seconds>`, `shot <file.png>`, `quit`.
 * After each step it prints the screen's semantics as text and what the app posted or started.
 * Not a test: its name keeps it out of the suite; `main` runs it through JUnit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h860dp-xhdpi")
class AppLauncher {
    @get:Rule
    val app = TestApp()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>
    private val seenNotifications = HashSet<Notification>()
    private val seenAlarms = HashSet<Any>()
    private var seenToasts = 0

    @Test
    fun run() {
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // The phone has NFC, switched on.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        advance(2.0)
        report()

        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            println(line)
            try {
                step(line)
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            report()
        }
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun step(line: String) {
        val command = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (command) {
            "tap" -> tap(find(arg))
            "type" -> type(arg)
            "back" -> {
                controller.get().onBackPressedDispatcher.onBackPressed()
                advance(1.0)
            }
            "scroll" -> scrollTo(arg)
            "intent" -> {
                val intent = if (arg == "nfc") Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                else Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                controller.newIntent(intent)
                advance(1.0)
            }
            "location" -> {
                val (lat, lng) = arg.split(' ').filter { it.isNotBlank() }.map { it.toDouble() }
                val manager = shadowOf(context.getSystemService(LocationManager::class.java))
                for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    manager.setProviderEnabled(provider, true)
                    manager.simulateLocation(Location(provider).apply {
                        latitude = lat; longitude = lng; accuracy = 10f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                }
                advance(1.0)
            }
            "wait" -> advance(arg.toDouble())
            "shot" -> shot(File(arg))
            else -> println("! unknown command; use tap, type, back, scroll, intent, location, wait, shot, quit")
        }
    }

    // ── Time ──────────────────────────────────────────────────────────────────────────────────────

    /** Lets [seconds] of the app's clock pass, in small steps, with real time for network threads. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun advance(seconds: Double) {
        val steps = maxOf(1, (seconds * 10).toInt())
        repeat(steps) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // Nothing draws here, and Compose lays out changed content when it draws: lay it out as a frame would.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(15)
        }
        ShadowLooper.idleMainLooper()
    }

    // ── The screen ────────────────────────────────────────────────────────────────────────────────

    /** The Compose roots of every window (the activity first, then dialogs and pop-ups). */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(global) as List<View>).toList().filter { it.isAttachedToWindow }
        val found = ArrayList<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            else if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.forEach(::walk)
        return found
    }

    private class Shown(val node: SemanticsNode, val depth: Int, val text: String)

    /** The visible nodes of every root, with their one-line descriptions. */
    private fun shown(): List<List<Shown>> = roots().map { root ->
        val list = ArrayList<Shown>()
        fun walk(node: SemanticsNode, visible: Rect, depth: Int) {
            val bounds = node.boundsInRoot.intersect(visible)
            if (bounds.width <= 0f || bounds.height <= 0f) return
            val text = describe(node)
            // A scrolling part without a text of its own is kept (unprinted) for `scroll`.
            if (text != null || node.config.contains(SemanticsActions.ScrollBy)) list += Shown(node, depth, text.orEmpty())
            node.children.forEach { walk(it, bounds, if (text != null) depth + 1 else depth) }
        }
        val top = root.semanticsOwner.rootSemanticsNode
        walk(top, top.boundsInRoot, 0)
        list
    }

    private fun describe(node: SemanticsNode): String? {
        val c = node.config
        val parts = ArrayList<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "[$it]" }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"${it.text}\"" }
        c.getOrNull(SemanticsProperties.Text)?.let { texts -> parts += texts.joinToString(" ") { "\"${it.text}\"" } }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "(${it.joinToString()})" }
        c.getOrNull(SemanticsProperties.StateDescription)?.let { parts += "<$it>" }
        if (c.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null) parts += "(progress)"
        val content = parts.isNotEmpty()
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += if (it == ToggleableState.On) "on" else "off" }
        if (c.getOrNull(SemanticsProperties.Selected) == true) parts += "selected"
        if (c.getOrNull(SemanticsProperties.Focused) == true) parts += "focused"
        c.getOrNull(SemanticsProperties.Error)?.let { parts += "error: $it" }
        if (c.contains(SemanticsProperties.Disabled)) parts += "disabled"
        if (c.contains(SemanticsActions.OnClick)) parts += "*"
        return if (content || parts.isNotEmpty()) parts.joinToString(" ") else null
    }

    private fun printScreen() {
        shown().forEachIndexed { i, nodes ->
            println(if (i == 0) "── screen" else "── window ${i + 1}")
            nodes.filter { it.text.isNotEmpty() }.forEach { println("  ".repeat(it.depth + 1) + it.text) }
        }
    }

    /** A visible node whose text or description is [target]; exact matches first, topmost window first. */
    private fun find(target: String): SemanticsNode {
        val all = shown().reversed().flatten().map { it.node }
        fun labels(n: SemanticsNode) = buildList {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { addAll(it) }
        }
        return all.firstOrNull { n -> labels(n).any { it.equals(target, ignoreCase = true) } }
            ?: all.firstOrNull { n -> labels(n).any { it.contains(target, ignoreCase = true) } }
            ?: error("nothing on the screen shows \"$target\"")
    }

    private fun tap(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        check(n != null) { "it can't be tapped" }
        check(!n.config.contains(SemanticsProperties.Disabled)) { "it is disabled" }
        n.config[SemanticsActions.OnClick].action?.invoke()
        advance(1.0)
    }

    private fun type(text: String) {
        val fields = shown().reversed().flatten().map { it.node }
            .filter { it.config.contains(SemanticsActions.InsertTextAtCursor) }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no field to type into")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        ShadowLooper.idleMainLooper()
        field.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(text))
        advance(0.5)
    }

    /** Scrolls the screen's scrollable parts until a node showing [target] is on the screen. */
    private fun scrollTo(target: String) {
        repeat(40) {
            val found = runCatching { find(target) }.getOrNull()
            val scrollable = shown().reversed().flatten().map { it.node }
                .filter { it.config.contains(SemanticsActions.ScrollBy) }
                .maxByOrNull { it.boundsInRoot.width * it.boundsInRoot.height } ?: error("nothing scrolls")
            val view = scrollable.boundsInRoot
            if (found != null) {
                val b = found.boundsInRoot
                if (b.top >= view.top && b.bottom <= view.bottom) return
                scrollable.config[SemanticsActions.ScrollBy].action?.invoke(0f, b.top - view.top - view.height / 3)
                advance(0.5)
                return
            }
            val moved = scrollable.config[SemanticsActions.ScrollBy].action?.invoke(0f, view.height * 0.7f) ?: false
            advance(0.3)
            if (!moved) error("scrolled to the end; \"$target\" not found")
        }
    }

    private fun shot(file: File) {
        check(System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            "screenshots need Robolectric's native graphics (Linux, macOS or Windows on x86-64; macOS on Arm)"
        }
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().map { it.view.rootView }.distinct().forEach { view ->
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    // ── What the app posted or started ────────────────────────────────────────────────────────────

    private fun report() {
        printScreen()
        if (controller.get().isFinishing) println("── the activity has finished")
        val app = shadowOf(context)
        generateSequence { app.nextStartedActivity }.forEach { println("started activity: ${describe(it)}") }
        generateSequence { app.nextStartedService }.forEach { println("started service: ${describe(it)}") }
        val toasts = app.shownToasts
        if (toasts.size > seenToasts) println("toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        seenToasts = toasts.size
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.filter { seenNotifications.add(it) }.forEach {
            val extras = it.extras
            println("notification [${it.channelId}]: ${extras.getCharSequence(Notification.EXTRA_TITLE)} — ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { seenAlarms.add(listOf(it.triggerAtTime, it.operation)) }
            .forEach { alarm ->
                val target = alarm.operation?.let { (shadowOf(it) as ShadowPendingIntent).savedIntent }
                println("alarm at ${format.format(Date(alarm.triggerAtTime))}: ${target?.let(::describe)}")
            }
    }

    private fun describe(intent: Intent): String = buildList {
        intent.action?.let { add(it) }
        intent.data?.let { add(it.toString()) }
        intent.component?.let { add(it.className) }
        intent.extras?.keySet()?.sorted()?.let { if (it.isNotEmpty()) add("extras=$it") }
    }.joinToString(" ")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val arch = System.getProperty("os.arch")
            val os = System.getProperty("os.name").lowercase()
            val native = arch in setOf("amd64", "x86_64") || (arch == "aarch64" && os.contains("mac"))
            if (native && System.getProperty("robolectric.graphicsMode") == null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore().run(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
