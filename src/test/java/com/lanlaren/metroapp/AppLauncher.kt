package com.lanlaren.metroapp

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPendingIntent
import stubnfc.StubMifareCard

/**
 * The start command (README): runs MetroApp and MainActivity, launched by the launcher intent, under
 * Robolectric with the stub server and the example data (see [TestApp]), and lets a person drive it
 * from stdin, one command a line (README, "Start the app"): a finger's `tap`, `longpress`, `swipe` and
 * `drag`, `type`, `back`, `scroll`, and the phone's part: `intent`, `nfc`, `push`, `location`,
 * `answer` (another app's answer), `home`, `open` (the app's icon), `screen`, `network`, `wait`,
 * `time`, `shot`, `quit`.
 * After each step it prints the screen's semantics as text and what the app posted or started.
 * Not a test: its name keeps it out of the suite; `main` runs it through JUnit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h860dp-xhdpi")
class AppLauncher {
    @get:Rule
    val app = TestApp()

    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /** The app's activities, the one in front last, each with the request that its caller started it with. */
    private val activities = ArrayList<Pair<ActivityController<out Activity>, ShadowActivity.IntentForResult?>>()
    private val top: Activity get() = activities.last().first.get()

    /** Another app's screen that the app opened, in front of it; [request] when it is to answer (`answer`). */
    private class Other(val intent: Intent, val request: ShadowActivity.IntentForResult?)
    private var other: Other? = null
    private var atHome = false
    private var screenOn = true
    private var offline: NetworkInfo? = null
    private val inFront get() = activities.isNotEmpty() && other == null && !atHome && screenOn
    private val seenNotifications = HashSet<Notification>()
    private val seenAlarms = HashSet<Any>()
    private var seenToasts = 0
    private var picked = 0

    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        // The phone: location, notifications, NFC (on) and exact alarms allowed; its display draws a
        // frame only as its clock moves, and the app's timed effects follow that clock, not the JVM's.
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        StubMifareCard.setNfc(context)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowChoreographer.setPaused(true)
        WindowRecomposerPolicy.setFactory { view ->
            val ui = AndroidUiDispatcher.CurrentThread
            view.createLifecycleAwareWindowRecomposer(
                LooperClockDispatcher(ui[ContinuationInterceptor] as CoroutineDispatcher) + ui[MonotonicFrameClock]!!,
            )
        }
        layoutPass.run()
        start(launcher)
        advance(1.0)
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
        if (inFront) activities.last().first.pause().stop()
        activities.reversed().forEach { (controller, _) -> controller.destroy() }
    }

    private fun step(line: String) {
        val command = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        if (command in setOf("tap", "longpress", "swipe", "drag", "type", "scroll", "shot")) check(inFront) { "the app is not in front" }
        when (command) {
            "tap" -> find(arg).let { touch(it, listOf(control(it))) }
            "longpress" -> find(arg).let { touch(it, listOf(control(it)), holdMs = 1_000) }
            "swipe" -> {
                val shown = find(arg.substringBeforeLast(' '))
                val start = center(shown.node)
                val window = shown.root.view.rootView
                val (dx, dy) = when (arg.substringAfterLast(' ')) {
                    "left" -> -0.6f * window.width to 0f
                    "right" -> 0.6f * window.width to 0f
                    "up" -> 0f to -0.4f * window.height
                    "down" -> 0f to 0.4f * window.height
                    else -> error("swipe <text> left|right|up|down")
                }
                touch(shown, (0..12).map { Offset(start.x + dx * it / 12, start.y + dy * it / 12) })
            }
            "drag" -> {
                val shown = find(arg.substringBefore(" to "))
                val target = find(arg.substringAfter(" to ", "").ifEmpty { error("drag <text> to <text>") })
                val start = control(shown)
                // What is dragged moves with the finger once it passes the touch slop: the finger goes that much further.
                val move = center(target.node) - center(shown.node)
                val slop = ViewConfiguration.get(top).scaledTouchSlop + 2f
                val path = move * ((move.getDistance() + slop) / move.getDistance().coerceAtLeast(1f))
                touch(shown, (0..30).map { start + path * (it / 30f) }, holdMs = 100)
            }
            "type" -> type(arg)
            "back" -> back()
            "scroll" -> scrollTo(arg)
            "intent" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
            "nfc" -> {
                // A card of stubs/data/nfc-cards.json held to the phone, whose reader knows that card's keys:
                // without a reader mode in front, Android starts the app's activity with it; held on, it
                // reaches the reader mode in front (also one that the app turned on for it).
                check(screenOn) { "the screen is off: the phone reads no card" }
                val card = StubMifareCard.load(File(TestApp.root, "stubs/data/nfc-cards.json"), arg)
                System.setProperty(NfcReaderWithKeys.KEYS_PROPERTY, card.readerKeys())
                val adapter = shadowOf(NfcAdapter.getDefaultAdapter(context))
                if (!inFront || !adapter.isInReaderMode) deliver(card.intent())
                if (inFront && adapter.isInReaderMode) {
                    card.tapOn(top)
                    advance(2.0)
                }
            }
            "home" -> {
                check(screenOn) { "the screen is off" }
                move { atHome = true }
            }
            "open" -> {
                // The app's icon: its task comes back as it was, or the app starts again once it has closed.
                check(screenOn) { "the screen is off" }
                if (activities.isEmpty()) start(launcher) else move { atHome = false }
            }
            "screen" -> {
                val on = when (arg) { "on" -> true; "off" -> false; else -> error("screen on|off") }
                check(on != screenOn) { "the screen is already $arg" }
                // Turned off, the app hears it while still in front, then stops; turned on, it starts again.
                context.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
                ShadowLooper.idleMainLooper()
                move { screenOn = on }
            }
            "network" -> network(when (arg) { "on" -> true; "off" -> false; else -> error("network on|off") })
            "time" -> setClock(arg)
            "push" -> {
                // An FCM message as Play services hands it to the app's messaging service.
                val title = arg.substringBefore('|', "").trim()
                val data = Bundle().apply {
                    putString("gcm.n.e", "1")
                    if (title.isNotEmpty()) putString("gcm.n.title", title)
                    putString("gcm.n.body", arg.substringAfter('|').trim())
                }
                val service = Robolectric.buildService(MetroFCMService::class.java).create()
                service.get().onMessageReceived(RemoteMessage(data))
                service.destroy()
                advance(1.0)
            }
            "location" -> {
                val (lat, lng) = arg.split(' ').filter { it.isNotBlank() }.map { it.toDouble() }
                locate(lat to lng)
                advance(1.0)
            }
            "answer" -> answer(arg.substringBefore(' '), arg.substringAfter(' ', "").trim())
            "wait" -> advance(arg.toDouble())
            "shot" -> shot(File(arg))
            else -> println("! unknown command; use tap, longpress, swipe, drag, type, back, scroll, intent, nfc, push, location, answer, " +
                "home, open, screen, network, time, wait, shot, quit")
        }
    }

    // ── Time ──────────────────────────────────────────────────────────────────────────────────────

    /** Lets [seconds] of the app's clock pass, in small steps, with real time for network threads. */
    private fun advance(seconds: Double) {
        var left = (seconds * 1000).toLong()
        var passed = 0L
        while (left > 0) {
            // Fine steps first (network answers, animations), then a second at a time.
            val step = minOf(left, if (passed < 5_000) 100L else 1_000L)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            Thread.sleep(15)
            left -= step
            passed += step
            fireDueAlarms()
            followActivities()
        }
        ShadowLooper.idleMainLooper()
    }

    /** The phone's clock: the day the launcher started, moved on as the phone's time passes (`wait`, `time`). */
    private val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    private fun phoneTime() = bootTime + SystemClock.elapsedRealtime()

    private fun alarms() = services(AlarmManager::class.java).flatMap { manager -> shadowOf(manager).scheduledAlarms.map { manager to it } }

    /** When [alarm] goes off by the phone's clock. */
    private fun due(alarm: ShadowAlarmManager.ScheduledAlarm) = when (alarm.type) {
        AlarmManager.RTC, AlarmManager.RTC_WAKEUP -> alarm.triggerAtTime
        else -> bootTime + alarm.triggerAtTime
    }

    /** The alarms that are due go off, as Android sends them. */
    private fun fireDueAlarms() {
        for ((manager, alarm) in alarms().filter { due(it.second) <= phoneTime() }.sortedBy { due(it.second) }) {
            println("── alarm went off: ${alarm.operation?.let { describe((shadowOf(it) as ShadowPendingIntent).savedIntent) }}")
            shadowOf(manager).fireAlarm(alarm)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Moves the phone's clock on to [arg] (`yyyy-MM-dd HH:mm`, or `alarm`: the next alarm's time) at
     * once, each alarm that falls due on the way going off at its time. The phone's uptime moves with
     * it (the app's timers and delays); Java's own clock, which the app reads for dates, stays the JVM's.
     */
    private fun setClock(arg: String) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val target = if (arg == "alarm") alarms().minOfOrNull { due(it.second) } ?: error("no alarm is set")
            else runCatching { format.parse(arg)!!.time }.getOrElse { error("time yyyy-MM-dd HH:mm | alarm") }
        check(target >= phoneTime()) { "the clock only moves on" }
        while (true) {
            val next = alarms().map { due(it.second) }.filter { it <= target }.minOrNull()
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + (next ?: target) - phoneTime())
            ShadowLooper.idleMainLooper()
            fireDueAlarms()
            if (next == null) break
        }
        println("── the phone's clock: ${format.format(Date(phoneTime()))}")
        advance(1.0)
    }

    /**
     * Nothing draws here, and Compose lays out changed content when it draws: this lays the roots out
     * in every frame, after its animations and recomposition and before what they posted, as the
     * phone's drawing pass would.
     */
    private val layoutPass = object : Runnable {
        @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
        override fun run() {
            roots().forEach { it.measureAndLayoutForTest() }
            Choreographer.getInstance().postCallback(Choreographer.CALLBACK_TRAVERSAL, this, null)
        }
    }

    /** Runs on [ui]; its `delay`s are messages on the main looper, so they follow the phone's clock (`wait`). */
    @OptIn(InternalCoroutinesApi::class)
    private class LooperClockDispatcher(private val ui: CoroutineDispatcher) : CoroutineDispatcher(), Delay {
        private val handler = Handler(Looper.getMainLooper())
        override fun isDispatchNeeded(context: CoroutineContext) = ui.isDispatchNeeded(context)
        override fun dispatch(context: CoroutineContext, block: Runnable) = ui.dispatch(context, block)
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            val resume = Runnable { continuation.resume(Unit) }
            handler.postDelayed(resume, timeMillis.coerceAtMost(Long.MAX_VALUE / 4))
            continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
        }
    }

    // ── The phone ─────────────────────────────────────────────────────────────────────────────────

    /** The phone's [service] as each context of the app holds it (here each may hold one of its own). */
    private fun <T> services(service: Class<T>): List<T> =
        (listOf<Context>(context) + activities.map { it.first.get() }).mapNotNull { it.getSystemService(service) }.distinct()

    /** Location on; at [latLng] if given. */
    private fun locate(latLng: Pair<Double, Double>?) {
        for (manager in services(LocationManager::class.java)) for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, true)
            if (latLng != null) shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = latLng.first; longitude = latLng.second; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** The network as Android tells the app of it (WorkManager's network constraint); the stub server stays reachable. */
    private fun network(on: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork
        check(on == (offline != null)) { "the network is already ${if (on) "on" else "off"}" }
        val info = offline
        offline = if (on) null else manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(info)
        val active = manager.activeNetwork
        for (callback in shadowOf(manager).networkCallbacks) {
            if (on) active?.let { callback.onAvailable(it); callback.onCapabilitiesChanged(it, manager.getNetworkCapabilities(it)!!) }
            else network?.let { callback.onLost(it) }
        }
        advance(1.0)
    }

    private val launcher get() = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)

    /** Android starts MainActivity with [intent] in the running app (its process and data stay). */
    private fun start(intent: Intent) {
        atHome = false
        other = null
        activities += Robolectric.buildActivity(MainActivity::class.java, intent).setup() to null
        locate(null)
        advance(1.0)
    }

    /**
     * What is in front of the phone changes ([change]): the app's activity in front pauses and stops
     * as it leaves the front, and restarts and resumes as it comes back, [started] running between
     * (a result, a new intent); [started] runs at once when the app stays in front.
     */
    private fun move(started: (Activity) -> Unit = {}, change: () -> Unit) {
        val was = inFront
        change()
        when {
            was && !inFront -> activities.last().first.pause().stop()
            !was && inFront -> activities.last().first.restart().also { started(it.get()) }.resume()
            inFront -> started(top)
        }
        advance(1.0)
    }

    /**
     * Android hands [intent] to the app: the activity in front (singleTop: its onNewIntent), which
     * comes to the front from another app's screen or the home screen; once the app has closed, a new
     * MainActivity starts with it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deliver(intent: Intent) {
        check(screenOn) { "the screen is off" }
        if (activities.isEmpty()) return start(intent)
        val left = other?.request
        move({ activity ->
            left?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
            (activities.last().first as ActivityController<Activity>).newIntent(intent)
        }) { atHome = false; other = null }
    }

    /**
     * Another app's answer to the screen the app waits on: `cancel`, `image <file>` or
     * `google <e-mail> [name]`; the screen closes and the app comes back with it.
     */
    private fun answer(kind: String, rest: String) {
        val shown = other ?: error("no other app's screen is in front")
        val request = shown.request ?: if (kind == "cancel") null else error("this screen gives no answer; back leaves it")
        val data = when (kind) {
            "cancel" -> null
            "image" -> {
                // The phone's photo picker: the file as the picker's content URI.
                val file = File(rest).absoluteFile.also { check(it.isFile) { "no file $it" } }
                val uri = Uri.parse("content://media/picker/0/${++picked}")
                listOf(context, top).forEach { shadowOf(it.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) } }
                Intent().setData(uri).apply { clipData = ClipData.newRawUri(null, uri) }
            }
            "google" -> {
                // Google's sign-in screen: the chosen account with its id token (a JWT naming the Google user).
                val email = rest.substringBefore(' ').ifEmpty { error("answer google <e-mail> [name]") }
                val id = "g-" + email.hashCode().toUInt()
                val claims = Base64.encodeToString("""{"sub":"$id","email":"$email"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
                val name = rest.substringAfter(' ', "").ifEmpty { null }
                Intent().putExtra("googleSignInAccount",
                    GoogleSignInAccount.zaa(id, "h.$claims.s", email, name, null, null, null, Long.MAX_VALUE / 1000, id, emptySet<Any>()))
            }
            else -> error("answer cancel | image <file> | google <e-mail> [name]")
        }
        move({ activity ->
            request?.let { shadowOf(activity).receiveResult(it.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data) }
        }) { other = null }
    }

    /**
     * Android's part in the app's activities: an activity of the app that was started opens in front;
     * another app's screen comes in front of the app (`answer` or `back` leave it); the activity in
     * front that finished closes and its result goes back to its caller; when the last one closes, the
     * app is closed (`open` starts it again).
     */
    private fun followActivities() {
        if (activities.isEmpty()) return
        val forResult = generateSequence { shadowOf(top).nextStartedActivityForResult }.toList()
        for (intent in generateSequence { shadowOf(context).nextStartedActivity }) {
            println("started activity: ${describe(intent)}")
            val request = forResult.firstOrNull { it.intent === intent || it.intent.filterEquals(intent) }?.takeIf { it.requestCode >= 0 }
            val own = context.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == context.packageName && it.name == intent.component?.className }
            when {
                own != null -> {
                    activities.last().first.pause().stop()
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(own.name) as Class<Activity>, intent).setup() to request
                    locate(null)
                }
                else -> {
                    if (inFront) activities.last().first.pause().stop()
                    other = Other(intent, request)
                }
            }
        }
        while (activities.isNotEmpty() && top.isFinishing) {
            val shown = inFront
            val (controller, request) = activities.removeAt(activities.size - 1)
            val finished = shadowOf(controller.get())
            if (shown) controller.pause().stop()
            controller.destroy()
            println("── ${controller.get().javaClass.simpleName} closed")
            if (activities.isEmpty() || !shown) break
            val caller = activities.last().first
            caller.restart()
            request?.let { shadowOf(caller.get()).receiveResult(it.intent, finished.resultCode, finished.resultIntent) }
            caller.resume()
        }
    }

    // ── The screen ────────────────────────────────────────────────────────────────────────────────

    /** The windows of the activity in front, bottom first: its own, then dialogs, sheets and pop-ups. */
    private fun windows(): List<View> {
        if (activities.isEmpty()) return emptyList()
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        // The activity's own window, its dialogs (its token) and pop-ups (its window's token).
        val tokens = setOf(top.window.attributes.token, top.window.decorView.windowToken)
        return (field.get(global) as List<View>).toList().filter { view ->
            view.isAttachedToWindow && (view === top.window.decorView || (view.layoutParams as? WindowManager.LayoutParams)?.token in tokens)
        }
    }

    /** The Compose roots of [views] (the activity first, then dialogs and pop-ups). */
    private fun roots(views: List<View> = windows()): List<ViewRootForTest> {
        val found = ArrayList<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            else if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.forEach(::walk)
        return found
    }

    /** A node on the screen, with its root and whether something else on top takes a finger at its centre. */
    private class Shown(val node: SemanticsNode, val root: ViewRootForTest, val depth: Int, val text: String, val covered: Boolean)

    /**
     * The visible nodes of every Compose root, a list each. Windows under a dialog, sheet or other
     * window that takes every touch are left out when [reachable].
     */
    private fun shown(reachable: Boolean = false): List<List<Shown>> {
        var views = windows()
        if (reachable) {
            val modal = views.indexOfLast {
                val flags = (it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
                flags and WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL == 0
            }
            views = views.drop(modal.coerceAtLeast(0))
        }
        return roots(views).map { root ->
            val list = ArrayList<Shown>()
            fun walk(node: SemanticsNode, visible: Rect, depth: Int) {
                val bounds = node.boundsInRoot.intersect(visible)
                if (bounds.width <= 0f || bounds.height <= 0f) return
                val text = describe(node)
                // A scrolling part without a text of its own is kept (unprinted) for `scroll`.
                if (text != null || node.config.contains(SemanticsActions.ScrollBy)) {
                    list += Shown(node, root, depth, text.orEmpty(), covered(root, node, bounds.center))
                }
                node.children.forEach { walk(it, bounds, if (text != null) depth + 1 else depth) }
            }
            val top = root.semanticsOwner.rootSemanticsNode
            walk(top, top.boundsInRoot, 0)
            list
        }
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

    /** What a person sees: the nodes that nothing on top of them hides. */
    private fun printScreen() {
        shown().forEachIndexed { i, nodes ->
            println(if (i == 0) "── screen" else "── window ${i + 1}")
            nodes.filter { it.text.isNotEmpty() && !it.covered }.forEach { println("  ".repeat(it.depth + 1) + it.text) }
        }
    }

    // ── Touch ─────────────────────────────────────────────────────────────────────────────────────

    /**
     * The node a person means by [target] (`<text>` or `<text> near <other text>`): one that shows it
     * (text, description or `[Role]`) in the windows that take touches, exact matches first, then
     * what nothing covers and what can be tapped; with `near`, the match nearest to the other text.
     */
    private fun find(target: String): Shown {
        val near = target.substringAfter(" near ", "").takeIf { it.isNotEmpty() }?.let { find(it) }
        val text = target.substringBefore(" near ")
        val all = shown(reachable = true).reversed().flatten()
        fun labels(n: SemanticsNode) = buildList {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { addAll(it) }
            n.config.getOrNull(SemanticsProperties.Role)?.let { add("[$it]") }
        }
        val matches = all.filter { s -> labels(s.node).any { it.equals(text, ignoreCase = true) } }
            .ifEmpty { all.filter { s -> labels(s.node).any { it.contains(text, ignoreCase = true) } } }
        check(matches.isNotEmpty()) { "nothing on the screen shows \"$text\"" }
        val open = matches.filter { !it.covered }
        check(open.isNotEmpty()) { "\"$text\" is covered by what is on top of it" }
        val best = open.filter { tappable(it.node) }.ifEmpty { open }
        return if (near == null) best.first()
        else best.minBy { (it.node.boundsInWindow.center - near.node.boundsInWindow.center).getDistance() + if (it.root === near.root) 0f else 1e6f }
    }

    private fun tappable(node: SemanticsNode) = generateSequence(node) { it.parent }.any {
        it.config.contains(SemanticsActions.OnClick) || it.config.contains(SemanticsActions.OnLongClick)
    }

    private fun center(node: SemanticsNode) = node.boundsInRoot.center

    /**
     * Where a finger goes for [shown]: its centre when it (or what holds it) can be tapped, else the
     * control on its row (a switch or a handle beside a label), else its centre.
     */
    private fun control(shown: Shown): Offset {
        val at = center(shown.node)
        if (tappable(shown.node)) return at
        val own = generateSequence(shown.node.layoutInfo) { it.parentInfo }.toSet()
        val width = shown.root.view.width
        return (0 until width step 8).map { Offset(it.toFloat(), at.y) }
            .filter { p -> hits(shown.root, p).any { it !in own } }
            .minByOrNull { kotlin.math.abs(it.x - at.x) } ?: at
    }

    /**
     * The layout nodes whose pointer input lies at [point] of [root] (Compose's own hit test, without
     * the wider touch targets that a real finger's touch also reaches, nor nodes hit only through a
     * part of them that lies elsewhere).
     */
    private fun hits(root: ViewRootForTest, point: Offset): List<LayoutInfo> {
        val result = hitTestResult.getDeclaredConstructor().newInstance() as List<*>
        val packed = (point.x.toRawBits().toLong() shl 32) or (point.y.toRawBits().toLong() and 0xFFFFFFFFL)
        hitTest.invoke(root.semanticsOwner.rootSemanticsNode.layoutInfo, packed, result, false, true)
        return result.map { requireLayoutNode.invoke(null, it) as LayoutInfo }
            .filter { it.coordinates.isAttached && it.coordinates.boundsInRoot().contains(point) }
    }

    /** Whether a finger at [point] lands on something that is neither [node] nor holds it nor is in it. */
    private fun covered(root: ViewRootForTest, node: SemanticsNode, point: Offset): Boolean {
        val own = node.layoutInfo
        val above = generateSequence(own) { it.parentInfo }.toSet()
        return hits(root, point).any { hit -> hit !in above && generateSequence(hit) { it.parentInfo }.none { it == own } }
    }

    /** A finger on [shown]'s window along [points] (root coordinates): down, held [holdMs], moved, up. */
    private fun touch(shown: Shown, points: List<Offset>, holdMs: Long = 50) {
        val decor = shown.root.view.rootView
        val at = IntArray(2).also { shown.root.view.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Offset) {
            val finger = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val coords = MotionEvent.PointerCoords().apply { x = p.x + at[0]; y = p.y + at[1]; pressure = 1f; size = 1f }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, arrayOf(finger), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            decor.dispatchTouchEvent(event)
            event.recycle()
            ShadowLooper.idleMainLooper()
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS)
        points.drop(1).forEach {
            send(MotionEvent.ACTION_MOVE, it)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        send(MotionEvent.ACTION_UP, points.last())
        advance(1.0)
    }

    /** The back key, to the window in front (a dialog or sheet closes, as on the phone), or leaving another app's screen. */
    private fun back() {
        if (other != null) return answer("cancel", "")
        check(inFront) { "the app is not in front" }
        val window = windows().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            window.dispatchKeyEvent(KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD))
            ShadowLooper.idleMainLooper()
        }
        advance(1.0)
    }

    private fun type(text: String) {
        val fields = shown(reachable = true).reversed().flatten().map { it.node }
            .filter { it.config.contains(SemanticsActions.InsertTextAtCursor) }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no field to type into")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        ShadowLooper.idleMainLooper()
        field.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(text))
        advance(0.5)
    }

    /**
     * Scrolls the screen's scrollable parts, down then up, until a node showing [target] is on the
     * screen, and lets the scrolling settle (a finger on a moving list stops it instead of tapping).
     */
    private fun scrollTo(target: String) {
        var direction = 1f
        repeat(80) { tries ->
            val found = runCatching { find(target).node }.getOrNull()
            val scrollable = shown(reachable = true).reversed().flatten().map { it.node }
                .filter { it.config.contains(SemanticsActions.ScrollBy) }
                .maxByOrNull { it.boundsInRoot.width * it.boundsInRoot.height } ?: error("nothing scrolls")
            val view = scrollable.boundsInRoot
            if (found != null) {
                val b = found.boundsInRoot
                if (b.top < view.top || b.bottom > view.bottom) {
                    scrollable.config[SemanticsActions.ScrollBy].action?.invoke(0f, b.top - view.top - view.height / 3)
                } else if (tries == 0) return
                advance(1.0)
                return
            }
            val range = scrollable.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            val atEnd = range != null && if (direction > 0) range.value() >= range.maxValue() else range.value() <= 0f
            if (!atEnd) {
                scrollable.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * view.height * 0.7f)
                advance(0.5)
            } else {
                if (direction < 0) error("scrolled both ways; \"$target\" not found")
                direction = -1f
            }
        }
    }

    private fun shot(file: File) {
        check(System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            "screenshots need Robolectric's native graphics (Linux, macOS or Windows on x86-64; macOS on Arm)"
        }
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { view ->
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
        followActivities()
        val shown = other
        when {
            activities.isEmpty() -> println("── the app is closed (open: its icon)")
            !screenOn -> println("── the screen is off")
            atHome -> println("── the home screen; the app is in the background (open: its icon)")
            shown != null -> println("── another app's screen is in front (${if (shown.request != null) "answer …, " else ""}back): ${describe(shown.intent)}")
            else -> printScreen()
        }
        val app = shadowOf(context)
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
        services(AlarmManager::class.java).flatMap { shadowOf(it).scheduledAlarms }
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
        // Compose's hit test (internal to compose-ui, reached by its JVM names).
        private val hitTestResult = Class.forName("androidx.compose.ui.node.HitTestResult")
        private val hitTest = Class.forName("androidx.compose.ui.node.LayoutNode").getMethod(
            "hitTest-M_7yMNQ\$ui_release", Long::class.java, hitTestResult, Boolean::class.java, Boolean::class.java,
        )
        private val requireLayoutNode = Class.forName("androidx.compose.ui.node.DelegatableNodeKt")
            .getMethod("requireLayoutNode", Class.forName("androidx.compose.ui.node.DelegatableNode"))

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
